/*
 * Caches one call detail row's child views, set in newView and stored as the row tag.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class CallInfoViewHolder {
	final CallInfoAdapter adapter;

	CallInfoViewHolder(CallInfoAdapter adapter) {
		this.adapter = adapter;
	}

	public TextView typeView;
	public TextView durationView;
	public TextView dateView;
	public ImageView typeIcon;
}
