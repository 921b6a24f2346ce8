package com.tormerio.contacts.api.model;

import com.tormerio.contacts.api.IContactBase;

/** A number of a contact in the address book. */
public class PhoneContact {

    private final String number;
    private final IContactBase contact;

    public PhoneContact(String number, IContactBase contact) {
        this.number = number;
        this.contact = contact;
    }

    public String getNumber() {
        return number;
    }

    public IContactBase getContact() {
        return contact;
    }
}
