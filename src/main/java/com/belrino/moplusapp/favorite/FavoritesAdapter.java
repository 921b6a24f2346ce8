package com.belrino.moplusapp.favorite;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrino.moplusapp.view.ItemsAdapter;
import com.tormerio.contacts.api.IContactBase;

import java.util.List;

/** The favourites grid: one cell a contact. */
public class FavoritesAdapter extends ItemsAdapter<IContactBase> {

    public FavoritesAdapter(Context context, List<IContactBase> contacts) {
        super(context, android.R.layout.simple_list_item_1, contacts);
    }

    public void setContacts(List<IContactBase> contacts) {
        items = contacts;
        notifyDataSetChanged();
    }

    protected void show(View cell, int position) {
        ((TextView) cell).setText(getItem(position).getDisplayName());
    }
}
