package com.belrino.tiger.api;

import com.tormerio.contacts.api.ContactsManager;

/** Change notices for the contacts behind call logs, favourites and conversations. */
public class ChangeNotifier {

    public interface ChangeListener extends ContactsManager.ContactsListener {
    }

    public static void addListener(ChangeListener listener) { ContactsManager.addListener(listener); }

    public static void removeListener(ChangeListener listener) { ContactsManager.removeListener(listener); }

    public static void register(ChangeListener listener) { addListener(listener); }

    public static void unregister(ChangeListener listener) { removeListener(listener); }
}
