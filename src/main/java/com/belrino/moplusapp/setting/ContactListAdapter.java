package com.belrino.moplusapp.setting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrino.moplusapp.view.ItemsAdapter;
import com.tormerio.contacts.api.model.PhoneContact;

import java.util.ArrayList;
import java.util.List;

/** The contacts' numbers to look up a rate for. */
public class ContactListAdapter extends ItemsAdapter<PhoneContact> {

    public ContactListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, new ArrayList<PhoneContact>());
    }

    public void setContacts(List<PhoneContact> contacts) {
        items = contacts;
    }

    protected void show(View row, int position) {
        PhoneContact contact = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(contact.getContact().getDisplayName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(contact.getNumber());
    }
}
