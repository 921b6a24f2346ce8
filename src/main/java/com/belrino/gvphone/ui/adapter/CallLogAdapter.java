/*
 * Fills the call log list from a list of CallRecord objects, one row per record, and reuses rows
 * through a CallLogViewHolder kept as the view tag. Each row shows the record's own direction
 * icon. When the repeat count is two or more, it also shows up to two extra direction icons, found
 * by querying the calllogs table for calls between the record's start and end times. It resolves a
 * contact name, a number-type label and a formatted time, and wires the detail icon to call the
 * record's number.
 */
package com.belrino.gvphone.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.PhoneNumberIds;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.CallRecord;

import java.util.List;

public class CallLogAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List calls;
	Activity activity;
	private String avatarPath;
	public CallLogAdapter(List calls, Context context) {
		this.calls = calls;
		// The context must be an Activity, since any other Context fails this cast; the activity
		// is used for string lookups and for launching calls.
		this.activity = (Activity) context;
		inflater = LayoutInflater.from(context);
        PrefsStore prefs = new PrefsStore(context);
        // The avatar path is read once here and passed to every status icon update.
        avatarPath = prefs.getString("avatar");
	}
	/**
	 * 获取通话数据类型(0:已接来电，1:已拨电话，2:未接来电)
	 */
	public int getCallType(Cursor cursor){
		// Maps a calllogs row to an icon index. Any nonzero is_outgoing gives 1. An incoming row
		// gives 2 when state is 2 and 0 otherwise; for example, is_outgoing 0 with state 2 gives
		// 2.
		int type = 0;
		int state = cursor.getInt(cursor.getColumnIndex("state"));
		int direction = cursor.getInt(cursor.getColumnIndex("is_outgoing"));
		if(direction == 0){
			if(state == 2){
				type = 2;
			}else{
				type = 0;
			}
		}else{
			type = 1;
		}
		return type;
	}
	public void setCalls(List calls){
		// Only swaps the backing list; rows are rebuilt from it the next time the list view asks
		// the adapter for data.
		this.calls = calls;
	}
	@Override
	public int getCount()
	{
		return calls.size();
	}
	@Override
	public Object getItem(int position)
	{
		return calls.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		CallLogViewHolder viewHolder = null;
		if (convertView == null)
		{
			viewHolder = new CallLogViewHolder(this);
			convertView = inflater.inflate(R.layout.calllog_item, null);
			viewHolder.callIcon = (ImageView) convertView.findViewById(R.id.iv_calllog_icon_log);
			viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_show_sta_log);
			viewHolder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_showdetail);
			viewHolder.direction0Icon = (ImageView) convertView.findViewById(R.id.iv_in_out_0);
			viewHolder.direction1Icon = (ImageView) convertView.findViewById(R.id.iv_in_out_1);
			viewHolder.direction2Icon = (ImageView) convertView.findViewById(R.id.iv_in_out_2);
			
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_contact_name_log);
			viewHolder.typeView = (TextView) convertView.findViewById(R.id.tv_calllog_type);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_calllog_time);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CallLogViewHolder) convertView.getTag();
		}
		CallRecord record = (CallRecord) calls.get(position);
		long contactId = record.id;
		final String number = record.number;
		// The record's state is used as the number of calls grouped into this row.
		int times = record.getState();
		long endTime = record.getEndTime();
		long startTime = record.getStartTime();
		int direction = record.getDirection();
		// direction indexes contactTypeIcons directly, so it must be a valid index into that
		// array.
		viewHolder.direction0Icon.setImageResource(GVoiceSettings.contactTypeIcons[direction]);
		
		CallDirection callDirection = record.getDirection() == 1 ? CallDirection.OutGoing : CallDirection.InComing;
		// Addresses containing @ are shown as they are; only phone numbers go through
		// direction-aware formatting.
		String formatedNumber = number.contains("@") ? number : PhoneNumberHelper.formatNumberForDirection(number, callDirection);
		int direction1 = -1;
		int direction2 = -1;
		/**
		 * state【1-3】是复打次数，需要判断每次通话记录项是不是同一联系人的,
		 * (具体做法：以其中一个联系人的times、startTime、endTime来获取它们的direction)
		 * callLog:0 incoming answered
		 * callLog:1 outgoing
		 * callLog:2 incoming missed
		 */
		if(times == 2){
			// Rows in the record's time range come newest first, so moveToLast picks the oldest
			// one for the second icon.
			Cursor curs = StatusConstants.dbHelper.query("calllogs", 
					new String[] { "is_outgoing", "state" }, 
					"start_time>=? and start_time<=?",
					new String[] { String.valueOf(startTime), String.valueOf(endTime) },null, null,
					"start_time desc");
			if(curs.moveToLast()){
				direction1 = getCallType(curs);
			}
			curs.close();
    		HSLog.i("MainActivity", "cursor count:" + curs.getCount() + "calllogs times:" + times);
		}
		// For three or more grouped calls, the second and third newest rows in the range fill the
		// two extra icons. If the cursor has fewer rows, moveToPosition fails and the matching
		// value stays -1, which hides its icon below.
		if(times >= 3){
			Cursor curs = StatusConstants.dbHelper.query("calllogs", 
					new String[] { "is_outgoing", "state" }, 
					"start_time>=? and start_time<=?",
					new String[] { String.valueOf(startTime), String.valueOf(endTime) },null, null,
					"start_time desc");
			//移动指向到2行，获取direction1类型
			if(curs.moveToPosition(1)){
				direction1 = getCallType(curs);
			}
			//移动指向到3行，获取direction2类型
			if(curs.moveToPosition(2)){
				direction2 = getCallType(curs);
			}
			curs.close();
    		HSLog.i("MainActivity", "cursor count:" + curs.getCount() + "calllogs times:" + times);
		}
		
		if(direction1 >= 0){
			viewHolder.direction1Icon.setVisibility(View.VISIBLE);
			viewHolder.direction1Icon.setImageResource(GVoiceSettings.contactTypeIcons[direction1]);
		}else{
			viewHolder.direction1Icon.setVisibility(View.GONE);
		}
		
		if(direction2 >= 0){
			viewHolder.direction2Icon.setVisibility(View.VISIBLE);
			viewHolder.direction2Icon.setImageResource(GVoiceSettings.contactTypeIcons[direction2]);
		}else{
			viewHolder.direction2Icon.setVisibility(View.GONE);
		}
		AlertHelper.updateContactStatusIcon(viewHolder.stateIcon, number, avatarPath);
		String userName = ContactsHelper.getDisplayNameById(contactId);
		if (userName != null)
		{
			viewHolder.nameView.setText(userName);
		}
		else
		{
			viewHolder.nameView.setText(formatedNumber);
		}
		// Addresses with @ and numbers that pass the global-number check get their type label; the
		// rest get the unknown label.
		if (number.contains("@"))
		{
			viewHolder.typeView.setText(ContactsHelper.getNumberTypeLabel(activity, number) + " " + formatedNumber);
		}
		else
		{
			if (!PhoneNumberIds.isNonGlobalNumber(PhoneNumberIds.normalizeNumber(number)))
			{
				viewHolder.typeView.setText(ContactsHelper.getNumberTypeLabel(activity, number) + " " + formatedNumber);
			}
			else
			{
				viewHolder.typeView.setText(activity.getString(R.string.unknown) + " " + formatedNumber);
			}
		}
		String time = ContactsHelper.formatTimestamp(record.getEndTime());
		// The count prefix appears only above three. For example, times 5 gives " (5) " before the
		// time.
		if(times > 3){
			viewHolder.timeView.setText(" (" + times + ") " + time);
		}else{
			viewHolder.timeView.setText(time);
		}
		
		AlertHelper.loadAvatar(viewHolder.callIcon, GVoiceSettings.playSounds, contactId);
		// A new listener is set on every bind, so a recycled row always calls the number of its
		// current record, captured in the final local.
		viewHolder.detailIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				HSAnalytics.sharedAnalytics().logEvent("CallLogs_Call_Clicked");
				CallLauncher.instance.setNumber(number);
				CallLauncher.instance.launchCall(activity, "CallLogs");
			}
			
		});
		return convertView;
	}
}
