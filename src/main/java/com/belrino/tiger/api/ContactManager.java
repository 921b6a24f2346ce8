package com.belrino.tiger.api;

import android.net.Uri;
import android.widget.ImageView;

import com.belrino.tiger.contacts.DummyContact;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.util.CountryCodeProvider;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.cache.HSContactCacheManager;
import com.tormerio.contacts.api.Contacts;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.provider.ContactsProvider;
import com.tormerio.contacts.api.search.SearchResultItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    private final Set<String> announced = new HashSet<String>();

    ContactManager(TigerManager tiger) {
        this.tiger = tiger;
    }

    public void addContactListener(ContactListener listener) {
        listeners.add(listener);
    }

    /**
     * The contact for a number or address: from the address book (a MoPlus user when the last upload matched it) or the
     * Talk friends; one named by it when the phone knows none.
     */
    public IContactBase findContact(String address, ContactLookupMode mode) {
        String key = key(address);
        for (PhoneContact contact : HSContactCacheManager.getInstance().getContacts()) {
            for (IPhoneContact.HSContactContent content : mode == ContactLookupMode.BY_NUMBER && !address.contains("@") ? contact.getPhoneNumbers() : contact.getEmails()) {
                if (key.equals(key(content.getValue()))) {
                    contact.setAppUser(!java.util.Collections.disjoint(uploaded(), numbersOf(contact)));
                    return contact;
                }
            }
        }
        for (IContactBase friend : getContacts()) {
            if (key.equals(friend.getContactKey())) {
                return friend;
            }
        }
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

    /** A number in E.164 form, or an address as it is: how the server and the message store name it. */
    static String key(String address) {
        return address.contains("@") ? address : CountryCodeProvider.normalize(address);
    }

    /** The numbers and addresses messages with the contact go to. */
    public List<String> numbersOf(IContactBase contact) {
        List<String> numbers = new ArrayList<String>();
        if (contact instanceof IPhoneContact) {
            for (IPhoneContact.HSContactContent content : ((IPhoneContact) contact).getPhoneNumbers()) {
                numbers.add(key(content.getValue()));
            }
            for (IPhoneContact.HSContactContent content : ((IPhoneContact) contact).getEmails()) {
                numbers.add(content.getValue());
            }
        } else {
            numbers.add(key(contact instanceof IDummyContact ? contact.getDisplayName() : contact.getContactKey()));
        }
        return numbers;
    }

    /** The Talk friends. */
    public List<IContactBase> getContacts() {
        return com.belrino.tiger.manager.ContactManager.getInstance().getContacts();
    }

    /** The address book's contacts, those using MoPlus marked (the server knows them), then the Talk friends. */
    public List<IContactBase> getAllContacts() {
        List<PhoneContact> phone = HSContactCacheManager.getInstance().getContacts();
        List<String> addresses = new ArrayList<String>();
        for (PhoneContact contact : phone) {
            addresses.addAll(numbersOf(contact));
        }
        Set<String> users = findUsers(addresses);
        List<IContactBase> all = new ArrayList<IContactBase>();
        for (PhoneContact contact : phone) {
            contact.setAppUser(!java.util.Collections.disjoint(users, numbersOf(contact)));
            all.add(contact);
        }
        all.addAll(getContacts());
        return all;
    }

    /** The numbers and addresses among these that belong to MoPlus accounts; none when the server can't be asked. */
    public Set<String> findUsers(List<String> addresses) {
        Set<String> found = new HashSet<String>(), users = new HashSet<String>();
        JSONArray keys = new JSONArray();
        for (String address : addresses) {
            keys.put(key(address));
        }
        try {
            JSONArray matches = tiger.server.call("contact/search", new AccountService.Args().putOpt("addresses", keys))
                    .optJSONArray("matches");
            for (int i = 0; matches != null && i < matches.length(); i++) {
                found.add(matches.getJSONObject(i).getString("address"));
            }
        } catch (Exception e) {
            return users;
        }
        for (String address : addresses) {
            if (found.contains(key(address))) {
                users.add(address);
            }
        }
        return users;
    }

    /** The starred contacts of the address book and the favourite Talk friends. */
    public List<IContactBase> getFavoriteContacts() {
        List<IContactBase> favorites = new ArrayList<IContactBase>();
        for (PhoneContact contact : HSContactCacheManager.getInstance().getContacts()) {
            if (contact.isHidden()) {
                favorites.add(contact);
            }
        }
        for (IContactBase friend : getContacts()) {
            if (friend.isHidden()) {
                favorites.add(friend);
            }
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

    public List<com.tormerio.contacts.api.model.PhoneContact> getContacts(com.belrino.tiger.api.ContactLookupMode mode) {
        List<com.tormerio.contacts.api.model.PhoneContact> contacts = new ArrayList<com.tormerio.contacts.api.model.PhoneContact>();
        for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(0)) {
            contacts.add(new com.tormerio.contacts.api.model.PhoneContact(content.getValue(), new DummyContact(content.getLabel(), true)));
        }
        return contacts;
    }

    /** The address book's contacts the server knows as MoPlus users. */
    public List<SearchResultItem> searchContacts(GTalkAccount.AccountLevel level) {
        List<SearchResultItem> found = new ArrayList<SearchResultItem>();
        JSONArray addresses = new JSONArray();
        for (int type = 0; type < 2; type++) {
            for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(type)) {
                addresses.put(key(content.getValue()));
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

    /** Answers a Talk friend request; an accepted friend joins the Talk friends. */
    public void respondToFriendRequest(final String from, final boolean accept) {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                try {
                    save(tiger.server.call("contact/respond", new AccountService.Args().putOpt("from", from)
                            .putOpt("accept", accept)).optJSONArray("friends"));
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /** Takes the Talk friends and the friend requests waiting on the server; each request is announced once. */
    void sync() {
        try {
            JSONObject answer = tiger.server.call("contact/sync", new AccountService.Args());
            save(answer.optJSONArray("friends"));
            JSONArray requests = answer.optJSONArray("requests");
            for (int i = 0; requests != null && i < requests.length(); i++) {
                final String from = requests.getString(i);
                if (!announced.add(from)) {
                    continue;
                }
                for (final ContactListener listener : listeners) {
                    tiger.main(new Runnable() {
                        public void run() {
                            listener.onFriendRequest(from);
                        }
                    });
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private void save(JSONArray friends) throws org.json.JSONException {
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            String address = friend.getString("address");
            GmailContact contact = new GmailContact(0, address, friend.optString("name", address));
            contact.setAppUser(friend.optBoolean("user"));
            contact.save();
        }
    }

    /** Has the server send the invitations, as many in all as the invitation limit; false when it did not take them. */
    public boolean sendInvites(List<InviteEntry> invites) {
        String sent = "invited:" + tiger.getAccountService().getAccount().getId();
        int invited = prefs().getInt(sent, 0) + invites.size();
        if (invited > Integer.parseInt(tiger.config.getString(TigerConfig.ConfigKey.INVITATION_LIMIT))) {
            return false;
        }
        JSONArray entries = new JSONArray();
        for (InviteEntry invite : invites) {
            entries.put(new AccountService.Args().putOpt("address", invite.address).putOpt("name", invite.name)
                    .putOpt("message", invite.message));
        }
        if (!send("contact/invite", new AccountService.Args().putOpt("invites", entries))) {
            return false;
        }
        prefs().edit().putInt(sent, invited).commit();
        return true;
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
            return !tiger.server.call(TigerConfig.ConfigKey.INVITATION, operation, args).has("error");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Sends the phone's numbers to the server, which matches them against its accounts; the matched ones are kept. */
    public void upload() {
        tiger.background(new Runnable() {
            @Override
            public void run() {
                JSONArray numbers = new JSONArray();
                for (IPhoneContact.HSContactContent content : ContactsProvider.getInstance().getContactContents(0)) {
                    numbers.put(key(content.getValue()));
                }
                try {
                    JSONArray matches = tiger.server.call("contact/upload", new AccountService.Args().putOpt("numbers", numbers))
                            .getJSONArray("matches");
                    Set<String> users = new HashSet<String>();
                    for (int i = 0; i < matches.length(); i++) {
                        users.add(matches.getJSONObject(i).getString("address"));
                    }
                    prefs().edit().putStringSet("users", users).commit();
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /** The numbers the last upload matched to MoPlus accounts. */
    private Set<String> uploaded() {
        return prefs().getStringSet("users", new HashSet<String>());
    }

    private android.content.SharedPreferences prefs() {
        return tiger.context.getSharedPreferences("tiger", android.content.Context.MODE_PRIVATE);
    }
}
