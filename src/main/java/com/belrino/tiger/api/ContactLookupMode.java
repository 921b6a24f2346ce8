package com.belrino.tiger.api;

/** How contacts are looked up: by phone number, by e-mail or Talk address, by Talk address. */
public enum ContactLookupMode {
    BY_NUMBER, BY_EMAIL_GTALK, BY_GTALK
}
