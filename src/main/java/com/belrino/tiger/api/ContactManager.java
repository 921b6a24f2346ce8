package com.belrino.tiger.api;

import com.belrino.tiger.contacts.DummyContact;
import com.tormerio.contacts.api.Contacts;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.provider.ContactsProvider;
import com.tormerio.contacts.api.model.PhoneContact;
import com.tormerio.contacts.api.search.SearchResultItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's contacts: looked up by number or address, favourites, friend requests and invitations. */
public class ContactManager {

    public enum ContactLookupMode {
        BY_NUMBER, BY_EMAIL_GTALK, BY_GTALK
    }

    /** ContactLookupMode under its other name. */
    public interface LookupMode {
        ContactLookupMode BY_NUMBER = ContactLookupMode.BY_NUMBER, BY_EMAIL_GTALK = ContactLookupMode.BY_EMAIL_GTALK;
    }

    public interface ContactListener {
        void onFriendRequest(String from);
    }

    public enum InviteMode {
        INVITE
    }

    public static class InviteEntry {
        public String address;
        public String name;
        public String message;
        public InviteMode type;
    }

    public static class ContactRequest {
        public enum RequestType {
            INFORM
        }

        public String address;
        public String name;
        public String message;
        public RequestType type;
    }

    private final TigerManager tiger;
    private final List<ContactListener> listeners = new CopyOnWriteArrayList<ContactListener>();

    ContactManager(TigerManager tiger) {
        this.tiger = tiger;
    }

    public void addContactListener(ContactListener listener) {
        listeners.add(listener);
    }

    /** The contact for a number or address; one named by it when the phone knows none. */
    public IContactBase findContact(String address, ContactLookupMode mode) {
        return new DummyContact(address, true);
    }

    public IContactBase lookupContact(String address, ContactLookupMode mode) { return findContact(address, mode); }

    public IContactBase refreshContact(IContactBase contact) {
        return contact;
    }

    /** The numbers or addresses messages with the contact go to. */
    List<String> numbersOf(IContactBase contact) {
        List<String> numbers = new ArrayList<String>();
        numbers.add(contact.getDisplayName());
        return numbers;
    }

    /** The Talk friends; the Talk channel brings them. */
    public List<IContactBase> getContacts() {
        return new ArrayList<IContactBase>();
    }

    public List<IContactBase> getFavoriteContacts() {
        return new ArrayList<IContactBase>();
    }

    public List<Contacts.ContactItem> getContacts(ContactLookupMode mode) {
        return new ArrayList<Contacts.ContactItem>();
    }

    public List<PhoneContact> getContacts(com.belrino.tiger.api.ContactLookupMode mode) {
        return new ArrayList<PhoneContact>();
    }

    public List<SearchResultItem> searchContacts(GTalkAccount.AccountLevel level) {
        return new ArrayList<SearchResultItem>();
    }

    public void respondToFriendRequest(String from, boolean accept) {
    }

    public boolean sendInvites(List<InviteEntry> invites) {
        return false;
    }

    public boolean sendRequests(List<ContactRequest> requests) {
        return false;
    }

    public void refreshDelta() {
    }

    /** Sends the phone's numbers to the server, which matches them against its accounts. */
    public void upload() {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                org.json.JSONArray numbers = new org.json.JSONArray();
                for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(0)) {
                    numbers.put(content.getValue());
                }
                try {
                    tiger.server.call("contact/upload", new AccountService.Args().putOpt("numbers", numbers));
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
    }
}
