package com.belrino.gvphone.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;

public class ConversationListAdapter extends CursorAdapter {
    private String number;
    private String latestMessageBody;
    private long latestMessageTime;
    private LayoutInflater inflater;
    private String avatarPath;

    /**
     * The avatar path is read once here, so a later change to the "avatar" preference shows only
     * in a new adapter.
     */
    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.inflater = LayoutInflater.from(context);
        PrefsStore prefs = new PrefsStore(context);
        avatarPath = prefs.getString("avatar");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ConversationViewHolder holder = (ConversationViewHolder) view.getTag();
        long contactId = cursor.getLong(cursor
                .getColumnIndex("contact_id"));
        number = cursor.getString(cursor.getColumnIndex("number"));
        latestMessageBody = cursor.getString(cursor
                .getColumnIndex("latest_message_body"));
        latestMessageTime = cursor.getLong(cursor
                .getColumnIndex("latest_message_time"));
        AlertHelper.updateContactStatusIcon(holder.statusIcon, number, avatarPath);
        // A contact_id of -1 means no contact; then, and when no display name is found, the name
        // is the part of number before the first "@", so "user@host" shows as "user".
        if (contactId != -1) {
            String displayName = ContactsHelper.getDisplayNameById(contactId);
            if (displayName != null) {
                holder.nameText.setText(displayName);
            } else {
                holder.nameText.setText(number.split("\\@")[0]);
            }
        } else {
            holder.nameText.setText(number.split("\\@")[0]);
        }
        AlertHelper.loadAvatar(holder.iconView, GVoiceSettings.showMissedCalls, contactId);
        String date = ContactsHelper.formatTimestamp((latestMessageTime));

        holder.timeText.setText(date);
        holder.snippetText.setText(latestMessageBody);
        
        int newMsgCount = MessageUtils.getUnreadCount(contactId);

        // Badge tiers: 1 to 9 and 10 to 99 show the count, with the wider background for two
        // digits; 100 or more shows "..."; zero or less hides it.
        if (newMsgCount > 0 && newMsgCount < 10) {
            holder.newMsgCountText.setVisibility(View.VISIBLE);
            holder.newMsgCountText.setText(String.valueOf(newMsgCount));
        } else if (newMsgCount >= 10 && newMsgCount < 100) {
            holder.newMsgCountText.setVisibility(View.VISIBLE);
            holder.newMsgCountText.setText(String.valueOf(newMsgCount));
            holder.newMsgCountText.setBackgroundResource(R.drawable.monkey_android_badge_double);
        } else if (newMsgCount >= 100) {
            holder.newMsgCountText.setVisibility(View.VISIBLE);
            holder.newMsgCountText.setText("...");
        } else {
            // INVISIBLE keeps the badge's space, so the row layout does not shift.
            holder.newMsgCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * convertView is passed through, so rows are recycled and bindView must set every view state
     * it depends on.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * All rows use sms_item; the holder set as tag here is what bindView reads back.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ConversationViewHolder holder;
        View vi;
        vi = inflater.inflate(R.layout.sms_item, null);
        holder = new ConversationViewHolder();
        holder.iconView = (ImageView) vi.findViewById(R.id.iv_sms_icon);
        holder.nameText = (TextView) vi.findViewById(R.id.tv_sms_name);
        holder.snippetText = (TextView) vi.findViewById(R.id.tv_sms_snippet);
        holder.timeText = (TextView) vi.findViewById(R.id.tv_sms_time);
        holder.statusIcon = (ImageView) vi.findViewById(R.id.iv_show_sta);
        holder.newMsgCountText = (TextView) vi.findViewById(R.id.tv_newMsg_num);
        vi.setTag(holder);
        return vi;
    }
}
