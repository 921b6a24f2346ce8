/*
 * Holds the child views of one call log row, created in CallLogAdapter.getView and stored as the
 * row tag. The second and third direction icons are hidden when unused.
 */
package com.belrino.gvphone.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 缓存
 */
final class CallLogViewHolder {
	final CallLogAdapter adapter;

	CallLogViewHolder(CallLogAdapter adapter) {
		this.adapter = adapter;
	}

	ImageView callIcon;// 主icon
	ImageView detailIcon;// 详细icon
	ImageView stateIcon;//是谁的状态
	TextView nameView;// 联系人名字
	TextView typeView;// 电话类型或gtalk
	TextView timeView;// 时间
	
	ImageView direction0Icon;//第一次呼叫icon;
	ImageView direction1Icon;//第二次呼叫icon;
	ImageView direction2Icon;//第三次呼叫icon;
}
