package com.belrino.moplusapp.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormerio.contacts.api.IContactBase;

import java.util.List;

/** The favourites grid: one cell a contact. */
public class FavoritesAdapter extends BaseAdapter {

    private final Context context;
    private List<IContactBase> contacts;

    public FavoritesAdapter(Context context, List<IContactBase> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void setContacts(List<IContactBase> contacts) {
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
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(contacts.get(position).getDisplayName());
        return view;
    }
}
