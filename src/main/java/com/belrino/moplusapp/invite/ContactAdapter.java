package com.belrino.moplusapp.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.tormerio.contacts.api.Contacts;
import com.tormerio.contacts.api.search.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

/** The contacts to invite or inform, each with its check mark. */
public class ContactAdapter extends BaseAdapter {

    private final Context context;
    private List<?> items = new ArrayList<Object>();
    private List<Boolean> checked = new ArrayList<Boolean>();

    public ContactAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<?> items, List<Boolean> checked) {
        this.items = items;
        this.checked = checked;
        notifyDataSetChanged();
    }

    public void toggle(int position) {
        checked.set(position, !checked.get(position));
        notifyDataSetChanged();
    }

    public boolean isChecked(int position) {
        return checked.get(position);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectedItems() {
        List<T> selected = new ArrayList<T>();
        for (int i = 0; i < items.size(); i++) {
            if (checked.get(i)) {
                selected.add((T) items.get(i));
            }
        }
        return selected;
    }

    public int getSelectedCount() {
        return getSelectedItems().size();
    }

    public boolean isAllSelected() {
        return getSelectedCount() == items.size();
    }

    public void selectAll() {
        setAll(true);
    }

    public void deselectAll() {
        setAll(false);
    }

    private void setAll(boolean value) {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, value);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        Object item = items.get(position);
        String text;
        if (item instanceof SearchResultItem) {
            text = ((SearchResultItem) item).getContact().getName() + "  " + ((SearchResultItem) item).getContent();
        } else {
            text = ((Contacts.ContactItem) item).getContact().getDisplayName() + "  " + ((Contacts.ContactItem) item).getAddress();
        }
        ((CheckedTextView) view).setText(text);
        ((CheckedTextView) view).setChecked(checked.get(position));
        return view;
    }
}
