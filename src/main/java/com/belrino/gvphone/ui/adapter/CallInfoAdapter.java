/*
 * Binds each row of a call-log cursor to a detail list item that shows when a call started, how
 * long it lasted and whether it was outgoing, incoming or missed. newView inflates the row and
 * caches its child views in a CallInfoViewHolder stored as the view tag. bindView reads that tag
 * back and fills it from the start_time, duration and is_outgoing columns, so the cursor must hold
 * all three, with times in milliseconds.
 */
package com.belrino.gvphone.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 通话详情界面的已通话的通话记录列表(内容为具体的通话次数)
 *
 */
public class CallInfoAdapter extends CursorAdapter {
	private LayoutInflater  inflater;
	private Context context;
	public CallInfoAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CallInfoViewHolder holder = (CallInfoViewHolder) view.getTag();
		long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
		long duration = cursor.getLong(cursor.getColumnIndex("duration"));
		int direction = cursor.getInt(cursor.getColumnIndex("is_outgoing"));
		// Built on each bind with a fixed English locale, so day and month names do not follow the
		// device language; kk gives hours 1-24.
		SimpleDateFormat df = new SimpleDateFormat("kk:mm, EEEE, MMMM dd, yyyy", Locale.ENGLISH);
		String date = df.format(startTime);
		StringBuffer sb = new StringBuffer();
		// duration is in milliseconds. For example, 3725000 gives "1 hours " here, then 2 mins
		// (125000/60000) and 5 secs (5000/1000) below. A duration of -1 produces no text at all.
		if (duration >= 3600*1000) {
			sb.append(duration / 3600000 + " " + "hours" + " ");
		}
		if (duration != -1) {
			sb.append (((duration % 3600000)/60000) + " " + "mins" + " ")
					.append(((duration % 60000) / 1000) + " " + "secs");
		}
		holder.dateView.setText(date);
		// is_outgoing is read as a three-way code: 1 outgoing, 0 incoming, 2 missed incoming.
		if (direction == 1) {

			holder.typeView.setText("Outgoing Call");
			// A -1 duration is shown as cancelled instead of as a length.
			if (duration == -1) {
				holder.durationView.setText("cancelled");
			} else {
				holder.durationView.setText(sb);
			}
			holder.typeIcon.setImageResource(R.drawable.monkey_contact_outgoing_icon);
		}
		else if (direction == 0) {

			holder.typeView.setText("Incoming Call");
			if (duration == -1) {
				holder.durationView.setText("missed");
				holder.typeIcon.setImageResource(R.drawable.monkey_contact_misscalling_icon);
			} else {
				holder.typeIcon.setImageResource(R.drawable.monkey_contact_incoming_icon);

				holder.durationView.setText(sb);
			}
		}else if(direction == 2){
			holder.typeView.setText("Incoming Call");
			holder.durationView.setText("missed");
			holder.typeIcon.setImageResource(R.drawable.monkey_contact_misscalling_icon);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = inflater.inflate(R.layout.calllogs_info_item, null);
		 CallInfoViewHolder holder = new CallInfoViewHolder(this);
		holder.typeView = (TextView) convertView
				.findViewById(R.id.tv_calllog_type);
		holder.durationView = (TextView) convertView
				.findViewById(R.id.tv_calllog_duration);
		holder.dateView = (TextView) convertView
				.findViewById(R.id.tv_date_calling);
		holder.typeIcon = (ImageView) convertView
				.findViewById(R.id.iv_calllog_type_icon);
		convertView.setTag(holder);
		return convertView;
	}

}
