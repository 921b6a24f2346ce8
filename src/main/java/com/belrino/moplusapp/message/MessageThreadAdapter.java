package com.belrino.moplusapp.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrino.tiger.api.MessageManager.MessageThread;

import java.util.List;

/** The conversations: the contact, with the count of unread messages. */
public class MessageThreadAdapter extends BaseAdapter {

    private final Context context;
    private List<MessageThread> threads;

    public MessageThreadAdapter(Context context, List<MessageThread> threads) {
        this.context = context;
        this.threads = threads;
    }

    public void setThreads(List<MessageThread> threads) {
        this.threads = threads;
        notifyDataSetChanged();
    }

    public List<MessageThread> getThreads() {
        return threads;
    }

    public int getCount() {
        return threads.size();
    }

    public Object getItem(int position) {
        return threads.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        MessageThread thread = threads.get(position);
        String name = thread.contact == null ? thread.getNumbers().get(0) : thread.contact.getDisplayName();
        ((TextView) view).setText(thread.unreadCount > 0 ? name + " (" + thread.unreadCount + ")" : name);
        return view;
    }
}
