package com.tormerio.contacts.api;

public class Contacts {

    /** A contact's number or address chosen from the address book. */
    public static class ContactItem {
        private final String address;
        private final IContactBase contact;

        public ContactItem(String address, IContactBase contact) {
            this.address = address;
            this.contact = contact;
        }

        public String getAddress() {
            return address;
        }

        public IContactBase getContact() {
            return contact;
        }
    }
}
