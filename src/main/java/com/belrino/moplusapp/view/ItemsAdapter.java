package com.belrino.moplusapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list or grid over items, each shown in a row of one layout; the items may be replaced as a whole. */
public abstract class ItemsAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layout;
    protected List<T> items;

    protected ItemsAdapter(Context context, int layout, List<T> items) {
        this.context = context;
        this.layout = layout;
        this.items = items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        show(row, position);
        return row;
    }

    /** Fills the row with the item at the position. */
    protected abstract void show(View row, int position);
}
