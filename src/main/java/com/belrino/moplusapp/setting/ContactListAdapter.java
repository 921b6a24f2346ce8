package com.belrino.moplusapp.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormerio.contacts.api.model.PhoneContact;

import java.util.ArrayList;
import java.util.List;

/** The contacts' numbers to look up a rate for. */
public class ContactListAdapter extends BaseAdapter {

    private final Context context;
    private List<PhoneContact> contacts = new ArrayList<PhoneContact>();

    public ContactListAdapter(Context context) {
        this.context = context;
    }

    public void setContacts(List<PhoneContact> contacts) {
        this.contacts = contacts;
    }

    public int getCount() {
        return contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PhoneContact contact = contacts.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getContact().getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(contact.getNumber());
        return view;
    }
}
