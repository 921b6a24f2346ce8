package com.belrino.moplusapp.message;

/** RouteInfo under the name the chat uses. */
public class MessageInfo extends RouteInfo {
}
