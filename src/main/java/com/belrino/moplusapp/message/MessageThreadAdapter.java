package com.belrino.moplusapp.message;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrino.moplusapp.view.ItemsAdapter;
import com.belrino.tiger.api.MessageManager.MessageThread;

import java.util.List;

/** The conversations: the contact, with the count of unread messages. */
public class MessageThreadAdapter extends ItemsAdapter<MessageThread> {

    public MessageThreadAdapter(Context context, List<MessageThread> threads) {
        super(context, android.R.layout.simple_list_item_1, threads);
    }

    public void setThreads(List<MessageThread> threads) {
        items = threads;
        notifyDataSetChanged();
    }

    public List<MessageThread> getThreads() {
        return items;
    }

    protected void show(View row, int position) {
        MessageThread thread = getItem(position);
        String name = thread.contact == null ? thread.getNumbers().get(0) : thread.contact.getDisplayName();
        ((TextView) row).setText(thread.unreadCount > 0 ? name + " (" + thread.unreadCount + ")" : name);
    }
}
