package com.belrino.moplusapp.invite;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.belrino.moplusapp.view.ItemsAdapter;
import com.tormerio.contacts.api.Contacts;
import com.tormerio.contacts.api.search.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

/** The contacts to invite or inform, each with its check mark. */
public class ContactAdapter extends ItemsAdapter<Object> {

    private List<Boolean> checked = new ArrayList<Boolean>();

    public ContactAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<Object>());
    }

    @SuppressWarnings("unchecked")
    public void setData(List<?> items, List<Boolean> checked) {
        this.items = (List<Object>) items;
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

    protected void show(View view, int position) {
        Object item = items.get(position);
        String text;
        if (item instanceof SearchResultItem) {
            text = ((SearchResultItem) item).getContact().getName() + "  " + ((SearchResultItem) item).getContent();
        } else {
            text = ((Contacts.ContactItem) item).getContact().getDisplayName() + "  " + ((Contacts.ContactItem) item).getAddress();
        }
        ((CheckedTextView) view).setText(text);
        ((CheckedTextView) view).setChecked(checked.get(position));
    }
}
