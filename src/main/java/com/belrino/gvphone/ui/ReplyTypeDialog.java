/*
 * Shows a dialog listing the addresses stored for the reply screen's current thread, so the user
 * can pick which one to reply to. Each entry shows the number's type label, a colon and the
 * number. The click listener gets the raw number list, whose indexes match the displayed rows
 * because both lists are filled in the same loop.
 */
package com.belrino.gvphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.contacts.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

public class ReplyTypeDialog extends Dialog {

    final ReplySmsActivity activity;
    
    private ListView listView = null;

    private Context context;

    private TextView titleView;

    public ReplyTypeDialog(ReplySmsActivity activity, Context context) {
        super(context);
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_status_dialog_item);
        listView = (ListView) findViewById(R.id.lv_status);
        titleView = (TextView) findViewById(R.id.status_title);
        // The layout is the same one StatusDialog uses; only the title text differs here.
        titleView.setText(R.string.select_title);
        HSAnalytics.sharedAnalytics().logEvent("Chat_MessageTypeButton_Clicked");
        HSLog.d("ihsflurry","Chat_MessageTypeButton_Clicked = ");
        List<String> numberList = ContactsHelper.getContactAddresses(activity.threadId,false);
        List<String> listItems = new ArrayList<String>();
        Log.i("numberList", numberList + "num");

        // A null or empty address list leaves listItems empty, so no adapter or click listener is
        // attached and the dialog shows only its title.
        if (numberList != null && numberList.size() > 0) {
            for (int i = 0; i < numberList.size(); i++) {
                String number = numberList.get(i);
                String label = ContactsHelper.getNumberTypeLabel(activity,
                        number);
                listItems.add(label + ": " + number);
            }

        }
        if (listItems.size() != 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.number_list_dialog, listItems);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ReplyTypeItemClickListener(this,numberList));
        }
    }

}
