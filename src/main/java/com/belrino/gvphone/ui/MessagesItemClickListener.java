/*
 * Opens the SMS reply screen for a tapped conversation row: it first marks that thread read
 * through MessageUtils, then passes the thread id and number as extras.
 */
package com.belrino.gvphone.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.belrino.gvphone.contacts.MessageUtils;

final class MessagesItemClickListener implements AdapterView.OnItemClickListener {

    final MessagesActivity activity;
    
    MessagesItemClickListener(MessagesActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Cursor cursor = (Cursor) activity.adapter.getItem(position);
        // The contact_id column holds the thread id. Long.parseLong throws if it is null or not
        // numeric, before the thread is marked read or anything is started.
        String thread_id = cursor.getString(cursor.getColumnIndex("contact_id"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        MessageUtils.markThreadRead(Long.parseLong(thread_id));
        Intent intent = new Intent(activity, ReplySmsActivity.class);
        intent.putExtra("activityName", "MessagesMain");
        intent.putExtra("thread_id", Long.parseLong(thread_id));
        intent.putExtra("number", number);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
