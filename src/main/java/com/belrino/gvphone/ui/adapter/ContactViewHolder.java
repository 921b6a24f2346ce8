/*
 * Holds one contacts row's child views, filled in ContactsAdapter.newView and kept as the row tag
 * for bindView.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class ContactViewHolder {
	final ContactsAdapter adapter;

	ContactViewHolder(ContactsAdapter adapter) {
		this.adapter = adapter;
	}

	 ImageView avatarIcon;// 联系人icon
	 TextView nameView;// 联系人名字
	 TextView defineView;//签名
	 ImageView statusIcon;//状态icon
	 TextView alphaView;  //拼音
	 ImageView lineView;
}
