package com.tormerio.commons.f;

/** A failed request's error (obfuscated name); a() is its message. */
public class d {

    private final String message;

    public d(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
