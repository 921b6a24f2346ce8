package com.belrino.tiger.api;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.belrino.tiger.contacts.DummyContact;
import com.tormerio.contacts.api.Contacts;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.provider.ContactsProvider;
import com.tormerio.contacts.api.model.PhoneContact;
import com.tormerio.contacts.api.search.SearchResultItem;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /** Shows the contact's photo, or the default picture when it has none. */
    public void loadContactPhoto(ImageView view, IContactBase contact, int defaultPhoto) {
        if (contact.getPhotoUri() != null) {
            view.setImageURI(Uri.parse(contact.getPhotoUri()));
        } else if (defaultPhoto > 0) {
            view.setImageResource(defaultPhoto);
        }
    }

    public IContactBase refreshContact(IContactBase contact) {
        return contact;
    }

    /** The numbers or addresses messages with the contact go to. */
    List<String> numbersOf(IContactBase contact) {
        List<String> numbers = new ArrayList<String>();
        numbers.add(contact.getDisplayName());
        return numbers;
    }

    /** The Talk friends; none until the Talk channel brings its roster. */
    public List<IContactBase> getContacts() {
        return new ArrayList<IContactBase>();
    }

    /** The starred contacts of the address book. */
    public List<IContactBase> getFavoriteContacts() {
        List<IContactBase> favorites = new ArrayList<IContactBase>();
        Cursor cursor = tiger.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.STARRED + " = 1", null, null);
        while (cursor != null && cursor.moveToNext()) {
            DummyContact contact = new DummyContact(cursor.getString(0), true);
            contact.setHidden(true);
            favorites.add(contact);
        }
        if (cursor != null) {
            cursor.close();
        }
        return favorites;
    }

    /** The address book's numbers, or its e-mail addresses, each with its contact. */
    public List<Contacts.ContactItem> getContacts(ContactLookupMode mode) {
        List<Contacts.ContactItem> items = new ArrayList<Contacts.ContactItem>();
        for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(mode == ContactLookupMode.BY_NUMBER ? 0 : 1)) {
            items.add(new Contacts.ContactItem(content.getValue(), new DummyContact(content.getLabel(), true)));
        }
        return items;
    }

    public List<PhoneContact> getContacts(com.belrino.tiger.api.ContactLookupMode mode) {
        List<PhoneContact> contacts = new ArrayList<PhoneContact>();
        for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(0)) {
            contacts.add(new PhoneContact(content.getValue(), new DummyContact(content.getLabel(), true)));
        }
        return contacts;
    }

    /** The address book's contacts the server knows as MoPlus users. */
    public List<SearchResultItem> searchContacts(GTalkAccount.AccountLevel level) {
        List<SearchResultItem> found = new ArrayList<SearchResultItem>();
        JSONArray addresses = new JSONArray();
        for (int type = 0; type < 2; type++) {
            for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(type)) {
                addresses.put(content.getValue());
            }
        }
        try {
            JSONArray matches = tiger.server.call("contact/search", new AccountService.Args().putOpt("addresses", addresses)
                    .putOpt("level", level)).optJSONArray("matches");
            for (int i = 0; matches != null && i < matches.length(); i++) {
                final JSONObject match = matches.getJSONObject(i);
                found.add(new SearchResultItem(match.getString("address"), new SearchResultItem.Person() {
                    public String getName() {
                        return match.optString("name");
                    }
                }));
            }
        } catch (Exception e) {
            return found;
        }
        return found;
    }

    public void respondToFriendRequest(final String from, final boolean accept) {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                send("contact/respond", new AccountService.Args().putOpt("from", from).putOpt("accept", accept));
            }
        });
    }

    /** Has the server send the invitations; false when it did not take them. */
    public boolean sendInvites(List<InviteEntry> invites) {
        JSONArray entries = new JSONArray();
        for (InviteEntry invite : invites) {
            entries.put(new AccountService.Args().putOpt("address", invite.address).putOpt("name", invite.name)
                    .putOpt("message", invite.message));
        }
        return send("contact/invite", new AccountService.Args().putOpt("invites", entries));
    }

    /** Has the server tell friends the user joined; false when it did not take them. */
    public boolean sendRequests(List<ContactRequest> requests) {
        JSONArray entries = new JSONArray();
        for (ContactRequest request : requests) {
            entries.put(new AccountService.Args().putOpt("address", request.address).putOpt("name", request.name)
                    .putOpt("message", request.message));
        }
        return send("contact/inform", new AccountService.Args().putOpt("requests", entries));
    }

    /** Matches the address book on the server again. */
    public void refreshDelta() {
        upload();
    }

    private boolean send(String operation, JSONObject args) {
        try {
            return !tiger.server.call(operation, args).has("error");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Sends the phone's numbers to the server, which matches them against its accounts. */
    public void upload() {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                JSONArray numbers = new JSONArray();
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
