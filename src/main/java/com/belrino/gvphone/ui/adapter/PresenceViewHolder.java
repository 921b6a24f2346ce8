/*
 * Caches one presence row's views, set in PresenceAdapter.newView and kept as the row tag;
 * separatorView shows the group header.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class PresenceViewHolder {
	final PresenceAdapter adapter;

	PresenceViewHolder(PresenceAdapter adapter) {
		this.adapter = adapter;
	}

	ImageView avatarIcon;// 联系人icon
	TextView nameView;// 联系人名字
	TextView moodView;// 联系人心情
	ImageView statusIcon;// 状态icon
    TextView separatorView;// 在线，离线与pending分隔符
    ImageView lineView;
}
