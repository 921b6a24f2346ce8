package com.belrino.tiger.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrino.tiger.contacts.GmailContact;
import com.tormerio.app.framework.b;
import com.tormerio.contacts.api.IContactBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Talk friends kept on the phone: their names, whether they use MoPlus, and which are favourites. */
public class ContactManager {

    private static final ContactManager instance = new ContactManager();

    public static ContactManager getInstance() {
        return instance;
    }

    private SharedPreferences roster() {
        return b.a().getSharedPreferences("tiger_roster", Context.MODE_PRIVATE);
    }

    public void setContactHidden(String account, boolean hidden) {
        roster().edit().putBoolean("favorite:" + account, hidden).commit();
    }

    public void saveContact(GmailContact contact) {
        roster().edit().putString("friend:" + contact.getAccount(), contact.getDisplayName())
                .putBoolean("user:" + contact.getAccount(), contact.isAppUser()).commit();
    }

    public List<IContactBase> getContacts() {
        List<IContactBase> friends = new ArrayList<IContactBase>();
        SharedPreferences roster = roster();
        for (Map.Entry<String, ?> entry : roster.getAll().entrySet()) {
            if (entry.getKey().startsWith("friend:")) {
                String account = entry.getKey().substring(7);
                GmailContact friend = new GmailContact(0, account, (String) entry.getValue(), false,
                        roster.getBoolean("favorite:" + account, false));
                friend.setAppUser(roster.getBoolean("user:" + account, false));
                friends.add(friend);
            }
        }
        return friends;
    }
}
