package com.belrino.moplusapp.calllog;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrino.moplusapp.view.ItemsAdapter;
import com.tormerio.contacts.api.IContactBase;

import java.util.ArrayList;
import java.util.List;

/** The call log's rows: who, how many calls in a row, and when the last was. */
public class CallLogAdapter extends ItemsAdapter<CallLogAdapter.CallLogItem> {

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

    public CallLogAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, new ArrayList<CallLogItem>());
    }

    public void setData(List<CallLogItem> items) {
        this.items = items;
    }

    public void release() {
        items = new ArrayList<CallLogItem>();
    }

    public long getItemId(int position) {
        return items.get(position).id;
    }

    protected void show(View view, int position) {
        CallLogItem item = items.get(position);
        String who = item.contact == null ? item.number : item.contact.getDisplayName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.callCount > 1 ? who + " (" + item.callCount + ")" : who);
        ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.getRelativeTimeSpanString(item.startTime) + "  " + item.detail);
    }
}
