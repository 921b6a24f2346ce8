/*
 * Binds a contacts cursor to rows with an avatar, a name and an alphabetical section header. Rows
 * with contact_type 3 also get a presence icon and a mood line. newView inflates contacts_item and
 * caches its views in a ContactViewHolder. bindView reads every column it needs first, then steps
 * the cursor back one row to compare sort_key initials and decide whether this row starts a new
 * section. Type 3 rows also query gmail_contacts and the shared status map for presence.
 */
package com.belrino.gvphone.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.domain.StatusInfo;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.data.StatusConstants;

public class ContactsAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private Context context;
    public ContactsAdapter(Context context, Cursor c)
    {
        // The third argument asks CursorAdapter to requery automatically when the underlying data
        // changes.
        super(context, c,true);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
    	ContactViewHolder holder = (ContactViewHolder) view.getTag();
        int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        String number = cursor.getString(cursor.getColumnIndex("related_id"));
        long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
        AlertHelper.loadAvatar(holder.avatarIcon, GVoiceSettings.vibrateEnabled, contactId);
        //首字母
		String tagId = cursor.getString(cursor.getColumnIndex("sort_key"));
		// This moves the cursor off the current row, so every column of this row is read above. If
		// a row's initial matches the previous one, its header is hidden and it gets a grey
		// divider. A new initial shows the letter with a green divider.
		if (cursor.moveToPrevious()) {
			String prv_tagId = cursor.getString(cursor.getColumnIndex("sort_key"));
			String pinyin = CommonUtils.getInitialLetter(tagId);
            String prv_pinyin = CommonUtils.getInitialLetter(prv_tagId);
			if(pinyin.equals(prv_pinyin)){
				holder.alphaView.setVisibility(View.GONE);
				holder.lineView.setBackgroundColor(Color.rgb(233, 233, 233));
			}else{
				holder.alphaView.setText(CommonUtils.getInitialLetter(tagId));
				holder.alphaView.setVisibility(View.VISIBLE);
				holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
			}
		}else{
			// The first row has no previous row, so it always shows a header; an initial of * is
			// shown as #.
			holder.alphaView.setText(CommonUtils.getInitialLetter(tagId).equals("*")?"#":CommonUtils.getInitialLetter(tagId));
			holder.alphaView.setVisibility(View.VISIBLE);
			holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
		}
        if(contactType == 3){
        	int presence = StatusConstants.statusOffline;
        	String jid = null;
        	// related_id holds the gmail_contacts _id for these rows. With no match, presence
        	// stays offline and jid stays null.
        	Cursor c = StatusConstants.dbHelper.query("gmail_contacts", new String[] { "bare_jid", "presence_status" }, "_id=?", new String[] { number }, null, null, null);
        	if (c.moveToFirst()) {
        		jid = c.getString(0);
        		presence = c.getInt(c.getColumnIndex("presence_status"));
        	}
        	c.close();
        	StatusInfo status = jid == null ? null : Data.Global.statusMap.get(jid);
        	// Without a status entry the contact counts as callable.
        	boolean call = true;
        	if(status != null){
	        	String mood = status.getMood();
				// The mood shows only when it is non-null and the contact is not offline.
				if (mood != null && presence != StatusConstants.statusOffline) {
					holder.defineView.setVisibility(View.VISIBLE);
					holder.defineView.setText(mood);
				} else {
					holder.defineView.setVisibility(View.INVISIBLE);
				}
				call = status.isBeCanCall();
        	}else{
        		holder.defineView.setVisibility(View.INVISIBLE);
        	}
			AlertHelper.setStatusIcon(holder.statusIcon, call, presence);
			if(displayName != null){
				holder.nameView.setText(displayName);
	         }else if(jid != null){
	        	 // With no display name, the part of the JID before @ is shown.
	        	 String emailAddress = jid.split("\\@")[0];
	        	 holder.nameView.setText(emailAddress);
	         }else{
	        	 holder.nameView.setText(R.string.noName);
	         }
        }else{
        	// Other contact types have no presence, so both the mood and the status icon are
        	// hidden.
        	holder.defineView.setVisibility(View.INVISIBLE);
        	holder.statusIcon.setVisibility(View.GONE);
	         if(displayName != null){
	        	 holder.nameView.setText(displayName);
	         }else{
	        	 holder.nameView.setText(R.string.noName);
	         }
        }
    }
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		return view;
	}
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final View view = inflater.inflate(R.layout.contacts_item, null);
        ContactViewHolder holder = new ContactViewHolder(this);
        holder.avatarIcon = (ImageView) view.findViewById(R.id.iv_contact_icon_item);
        holder.nameView = (TextView) view.findViewById(R.id.tv_contact_name);
        holder.defineView = (TextView) view.findViewById(R.id.tv_contact_define);
        holder.statusIcon = (ImageView) view.findViewById(R.id.iv_show_sta);
        holder.alphaView = (TextView) view.findViewById(R.id.alpha);
        holder.lineView = (ImageView) view.findViewById(R.id.tv_line);
        view.setTag(holder);
        return view;
    }
    
}
