/*
 * Adapts a cursor of contact email rows into list items for ContactInfoActivity. newView inflates
 * the shared contact_info_item layout and caches its views in a ViewHolder tag. bindView reads
 * that tag, so it depends on each view having come from newView.
 */
package com.belrino.gvphone.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;

class ContactEmailAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	final ContactInfoActivity activity;

	public ContactEmailAdapter(ContactInfoActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
		// An empty or null address leaves both text views as they were.
		if (!TextUtils.isEmpty(number)) {
			holder.numberView.setText(number);
			// This generic text is replaced below by the label derived from the DATA2 type, with
			// number_type_unknown as the fallback string.
			holder.typeView.setText(R.string.number_type_email);
			int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
			CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type,
					activity.getString(R.string.number_type_unknown));
			holder.typeView.setText(label);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// No parent is passed, so the inflated root is not attached, and statusView stays null for
		// email rows.
		View view = inflater.inflate(R.layout.contact_info_item, null);
		ViewHolder holder = new ViewHolder(activity);
		holder.numberView = (TextView) view.findViewById(R.id.tv_contact_item_number);
		holder.typeView = (TextView) view.findViewById(R.id.tv_contact_item_type);
		holder.starView = (ImageView) view.findViewById(R.id.iv_star);
		view.setTag(holder);
		return view;
	}

}
