package com.belrino.moplusapp.message;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.belrino.moplusapp.util.AudioPlayerManager;
import com.belrino.moplusapp.view.ItemsAdapter;
import com.belrino.tiger.api.ChatMessage;
import com.tormerio.contacts.api.IContactBase;

import java.util.List;

/** A chat's messages, sent ones on the right; tapping a picture opens it, tapping a voice note plays it. */
public class MessageAdapter extends ItemsAdapter<ChatMessage> {

    public interface Listener {
        void onImageClick(ChatMessage message);
    }

    private IContactBase contact;
    private Listener listener;

    public MessageAdapter(Context context, List<ChatMessage> messages, IContactBase contact) {
        super(context, android.R.layout.simple_list_item_2, messages);
        this.contact = contact;
    }

    public void setMessages(List<ChatMessage> messages) {
        items = messages;
        notifyDataSetChanged();
    }

    public void setContact(IContactBase contact) {
        this.contact = contact;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clear() {
        items = new java.util.ArrayList<ChatMessage>();
        notifyDataSetChanged();
    }

    public void release() {
        listener = null;
    }

    public long getItemId(int position) {
        return items.get(position).getId();
    }

    protected void show(View view, int position) {
        final ChatMessage message = items.get(position);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        TextView info = (TextView) view.findViewById(android.R.id.text2);
        text.setText(message.getContent().getType() == ChatMessage.Type.TEXT ? message.getContent().toString()
                : "[" + message.getContent().getType().name().toLowerCase() + "]");
        info.setText((message.isOutgoing() || contact == null ? "" : contact.getDisplayName() + " ")
                + DateUtils.getRelativeTimeSpanString(message.getTimestamp()));
        int gravity = message.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT;
        text.setGravity(gravity);
        info.setGravity(gravity);
        view.setOnClickListener(message.getContent().getType() == ChatMessage.Type.TEXT ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getContent().getType() == ChatMessage.Type.AUDIO) {
                    AudioPlayerManager.getInstance().play(message.getContent().toString());
                } else if (listener != null) {
                    listener.onImageClick(message);
                }
            }
        });
    }
}
