/*
 * Caches one favorites row's views, created in FavoritesAdapter.getView and stored as the row tag;
 * adapter links back to the owner.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * favorites ViewHolder
 *
 */
final class FavoritesViewHolder {
	final FavoritesAdapter adapter;

	FavoritesViewHolder(FavoritesAdapter adapter) {
		this.adapter = adapter;
	}

	 public ImageView avatarIcon;// 联系人icon
	 public ImageView statusIcon;//联系人状态
	 public TextView nameView;// 联系人名字
	 public ImageView typeIcon;// 收藏类型icon
	 public TextView numberTypeView;// 电话类型
}
