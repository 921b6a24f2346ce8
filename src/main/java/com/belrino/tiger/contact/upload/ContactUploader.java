package com.belrino.tiger.contact.upload;

import com.belrino.tiger.api.TigerManager;

/** Sends the phone's numbers to the server so it can tell which contacts use MoPlus. */
public class ContactUploader {

    public static void start() {
        TigerManager.getInstance().getContactManager().upload();
    }
}
