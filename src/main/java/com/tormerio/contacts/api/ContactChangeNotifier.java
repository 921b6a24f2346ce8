package com.tormerio.contacts.api;

/** ContactsManager's change notices under the name the chat uses. */
public class ContactChangeNotifier {

    public interface Listener extends ContactsManager.ContactsListener {
    }

    public static void addListener(Listener listener) { ContactsManager.addListener(listener); }

    public static void removeListener(Listener listener) { ContactsManager.removeListener(listener); }
}
