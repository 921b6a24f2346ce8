package com.belrino.moplusapp.calllog;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormerio.contacts.api.IContactBase;

import java.util.ArrayList;
import java.util.List;

/** The call log's rows: who, how many calls in a row, and when the last was. */
public class CallLogAdapter extends BaseAdapter {

    /** Calls in a row with one contact; callTypes holds the first three: 0 outgoing, 1 incoming, 2 missed. */
    public static class CallLogItem {
        public long id;
        public String number;
        public IContactBase contact;
        public String detail;
        public long startTime;
        public long endTime;
        public int callCount;
        public int[] callTypes = new int[3];
        public int routeType;
    }

    private final Context context;
    private List<CallLogItem> items = new ArrayList<CallLogItem>();

    public CallLogAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<CallLogItem> items) {
        this.items = items;
    }

    public void release() {
        items = new ArrayList<CallLogItem>();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return items.get(position).id;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CallLogItem item = items.get(position);
        String who = item.contact == null ? item.number : item.contact.getDisplayName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.callCount > 1 ? who + " (" + item.callCount + ")" : who);
        ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.getRelativeTimeSpanString(item.startTime) + "  " + item.detail);
        return view;
    }
}
