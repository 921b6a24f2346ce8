/*
 * Holds the views of one contact_info_item row and is stored as the row's tag, so adapters avoid
 * repeated findViewById calls.
 */
package com.belrino.gvphone.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	final ContactInfoActivity activity;
	TextView numberView;
	TextView typeView;
	ImageView starView;
	ImageView statusView;


	ViewHolder(ContactInfoActivity activity) {
		this.activity = activity;
	}
}
