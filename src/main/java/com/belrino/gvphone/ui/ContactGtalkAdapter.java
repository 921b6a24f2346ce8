/*
 * Adapts a cursor of chat contacts, keyed by bare_jid, into ContactInfoActivity list items. For
 * each row, bindView looks the address up in the local favorites table for the account derived
 * from activity.avatarPath and shows or hides the star. It then updates the presence icon and sets
 * the address and a fixed type label. newView builds the row and caches its four views, including
 * the statusView that bindView needs.
 */
package com.belrino.gvphone.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.data.StatusConstants;

class ContactGtalkAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	final ContactInfoActivity activity;

	public ContactGtalkAdapter(ContactInfoActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String number = cursor.getString(cursor.getColumnIndex("bare_jid"));
		// update star
		Cursor favorites = StatusConstants.dbHelper.query("favorites",
				new String[] { "type" }, "number =? and account_id=?",
				new String[] { number, String.valueOf(AccountUtils.getAccountId(activity.avatarPath, 1)) }, null,
				null, null);
		// Any matching favorites row marks the contact as starred; an empty result hides the star
		// with GONE so it takes no space.
		if (favorites.moveToFirst()) {
			holder.starView.setVisibility(View.VISIBLE);
			holder.starView.setImageResource(R.drawable.monkey_android_favorites_star);
		} else {
			holder.starView.setVisibility(View.GONE);
		}
		// Closed before continuing so that each bound row does not leave a cursor open.
		favorites.close();
		AlertHelper.updateContactStatusIcon(holder.statusView, number, activity.avatarPath);
		holder.numberView.setText(number);
		holder.typeView.setText(R.string.number_type_gtalk);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.contact_info_item, null);
		ViewHolder holder = new ViewHolder(activity);
		holder.numberView = (TextView) view.findViewById(R.id.tv_contact_item_number);
		holder.typeView = (TextView) view.findViewById(R.id.tv_contact_item_type);
		holder.starView = (ImageView) view.findViewById(R.id.iv_star);
		holder.statusView = (ImageView) view.findViewById(R.id.iv_info_status);
		view.setTag(holder);
		return view;
	}

}
