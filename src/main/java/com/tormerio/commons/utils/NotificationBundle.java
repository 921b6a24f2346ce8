package com.tormerio.commons.utils;

public class NotificationBundle extends com.tormerio.commons.f.b {
}
