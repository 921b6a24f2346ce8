/*
 * Adapts a cursor of contact phone rows into ContactInfoActivity list items. bindView checks the
 * raw number against the favorites table for the current account to toggle the star, then shows a
 * type label and a formatted number. newView inflates the row and caches three of its views in a
 * ViewHolder tag that bindView reads back.
 */
package com.belrino.gvphone.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.data.StatusConstants;

class ContactPhoneAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	final ContactInfoActivity activity;

	public ContactPhoneAdapter(ContactInfoActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		// update star
		Cursor favorites = StatusConstants.dbHelper.query("favorites",
				new String[] { "type" }, "number =? and account_id=?",
				new String[] { number, String.valueOf(AccountUtils.getAccountId(activity.avatarPath, 1)) }, null,
				null, null);
		// The lookup uses the unformatted number from the cursor, so a favorite matches only if it
		// was stored in exactly that form.
		if (favorites.moveToFirst()) {
			holder.starView.setVisibility(View.VISIBLE);
			holder.starView.setImageResource(R.drawable.monkey_android_favorites_star);
		} else {
			holder.starView.setVisibility(View.GONE);
		}
		favorites.close();
		// DATA2 holds the phone type code; getTypeLabel turns it into a localized label and uses
		// number_type_unknown as the custom-type fallback.
		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
		CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type,
				activity.getString(R.string.number_type_unknown));
		holder.typeView.setText(label);
		// Formatting is for display only; the value stored and queried stays raw.
		holder.numberView.setText(PhoneNumberHelper.formatNumber(number));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.contact_info_item, null);
		ViewHolder holder = new ViewHolder(activity);
		holder.numberView = (TextView) view.findViewById(R.id.tv_contact_item_number);
		holder.typeView = (TextView) view.findViewById(R.id.tv_contact_item_type);
		holder.starView = (ImageView) view.findViewById(R.id.iv_star);
		view.setTag(holder);
		return view;
	}

}
