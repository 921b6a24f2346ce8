/*
 * Binds a gmail contacts cursor to presence rows with an avatar, name, mood, status icon and a
 * separator header between groups. bindView reads all of the row's columns and sets the name and
 * mood from the shared status map. It calls updateSeparator last, because that method moves the
 * cursor back one row to compare presence_status and is_pending with the previous row. Rows reuse
 * the contacts_item layout, whose alpha text view serves as the separator.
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
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.data.StatusConstants;

public class PresenceAdapter extends CursorAdapter {
	private LayoutInflater inflater;

	public PresenceAdapter(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A header appears where the presence or pending state changes from the previous row. Offline
	 * rows get the offline header, pending rows override it with the pending header, and any other
	 * change hides it. For example, an offline, non-pending row after an online one shows the
	 * offline header with a green divider. A pending offline row after a non-pending offline one
	 * shows the pending header.
	 */
	private void updateSeparator(Cursor cursor, PresenceViewHolder holder, int onlineStatus){
		 int status = onlineStatus;
	        //在移动游标前读取pending标志
	        int pendingFlag = cursor.getInt(cursor.getColumnIndex("is_pending"));
	        if(cursor.moveToPrevious()){
	        	int tempPresenceStatus = cursor.getInt(cursor.getColumnIndex("presence_status"));
	        	int tempPendingFlag = cursor.getInt(cursor.getColumnIndex("is_pending"));
	            if((tempPresenceStatus != status) || tempPendingFlag != pendingFlag){
	              if(status == StatusConstants.statusOffline){
		            	holder.separatorView.setText(R.string.offline_separation);
		            	holder.separatorView.setVisibility(View.VISIBLE);
		            	holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
		            }else{
		            	holder.separatorView.setVisibility(View.GONE);
		            	holder.lineView.setBackgroundColor(Color.rgb(233, 233, 233));
		            }
		            if(pendingFlag == 1){
		            	holder.separatorView.setText(R.string.pending_frend);
		            	holder.separatorView.setVisibility(View.VISIBLE);
		            	holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
		            }
	            }else{
	            	holder.separatorView.setVisibility(View.GONE);
	            	holder.lineView.setBackgroundColor(Color.rgb(233, 233, 233));
	            }
	        }else{
	        	 // The first row always gets a header, offline or online according to its own
	        	 // status.
	        	 if(status == StatusConstants.statusOffline){
		            	holder.separatorView.setText(R.string.offline_separation);
		            	holder.separatorView.setVisibility(View.VISIBLE);
		            	holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
		            }else{
		            	holder.separatorView.setText(R.string.online_separation);
		            	holder.separatorView.setVisibility(View.VISIBLE);
		            	holder.lineView.setBackgroundColor(Color.rgb(122, 175, 65));
		            }

	        }
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PresenceViewHolder holder = (PresenceViewHolder) view.getTag();
		String contactId = cursor.getString(cursor.getColumnIndex("_id"));
        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        String bareJid = cursor.getString(cursor.getColumnIndex("bare_jid"));
        // The avatar is keyed by the related contact id looked up for this entry with type 3, not
        // by the cursor's _id.
        long id = GmailContactStore.getRelatedContactId(contactId, 3);
        AlertHelper.loadAvatar(holder.avatarIcon, GVoiceSettings.vibrateEnabled, id);
        // bare_jid must be non-null whenever display_name is null, because it is split here.
        if (displayName == null) {
			String emailAddress = bareJid.split("\\@")[0];
			holder.nameView.setText(emailAddress);
		} else {
			holder.nameView.setText(displayName);
		}
        StatusInfo status = Data.Global.statusMap.get(bareJid);
        // With no entry in the status map, the contact counts as callable and no mood shows.
        boolean call = true;

        int presenceStatus = cursor.getInt(cursor.getColumnIndex("presence_status"));
        
        if(status != null){
        	String mood = status.getMood();
			// The mood is hidden for offline contacts even when one is stored.
			if (mood == null || presenceStatus == StatusConstants.statusOffline) {
	            holder.moodView.setVisibility(View.INVISIBLE);
	        } else {
	            holder.moodView.setVisibility(View.VISIBLE);
	            holder.moodView.setText(mood);
	        }
			call = status.isBeCanCall();
        }else{
        	holder.moodView.setVisibility(View.INVISIBLE);
        }
        // This call must stay after every cursor read in this method, since it leaves the cursor
        // on the previous row.
        updateSeparator(cursor, holder, presenceStatus);
		AlertHelper.setStatusIcon(holder.statusIcon, call, presenceStatus);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		inflater.inflate(R.layout.contacts_item, null);
		 View view = inflater.inflate(R.layout.contacts_item, null);
		 PresenceViewHolder holder = new PresenceViewHolder(this);
		 holder.avatarIcon = (ImageView) view.findViewById(R.id.iv_contact_icon_item);
	     holder.nameView = (TextView) view.findViewById(R.id.tv_contact_name);
	     holder.moodView = (TextView) view.findViewById(R.id.tv_contact_define);
	     holder.statusIcon = (ImageView) view.findViewById(R.id.iv_show_sta);
	     holder.separatorView = (TextView) view.findViewById(R.id.alpha);
	     holder.lineView = (ImageView) view.findViewById(R.id.tv_line);
	     view.setTag(holder);
		return view;
	}

}
