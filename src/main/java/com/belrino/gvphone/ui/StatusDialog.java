/*
 * Lets the user pick a presence state or log out from a list of four rows. Each row is a map whose
 * list_img and list_value entries SimpleAdapter binds to the row's image and text views. The row
 * order is Online, Busy, Offline, Logout, and StatusItemClickListener acts on the clicked
 * position, so reordering the rows here changes what each click does.
 */
package com.belrino.gvphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belrino.gvphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatusDialog extends Dialog {

    final StatusActivity activity;
    
    private ListView listView = null;

    private Context context;

    public StatusDialog(StatusActivity activity, Context context) {
        super(context);
        this.activity = activity;
        this.context = context;
    }

    private List buildStatusItems() {
        List listStatus = new ArrayList();
        HashMap map = new HashMap();
        map.put("list_img", R.drawable.monkey_android_main_status_call_online);
        map.put("list_value", this.activity.getString(R.string.Online));
        listStatus.add(map);

        map = new HashMap();
        map.put("list_img", R.drawable.monkey_android_main_status_call_donotdisturb);
        map.put("list_value", this.activity.getString(R.string.Busy));
        listStatus.add(map);

        map = new HashMap();
        map.put("list_img", R.drawable.monkey_android_main_status_call_offline);
        map.put("list_value", this.activity.getString(R.string.Offline));
        listStatus.add(map);

        map = new HashMap();
        // The logout row gets no icon drawable; only the three status rows carry one.
        map.put("list_img", null);
        map.put("list_value", this.activity.getString(R.string.logout));
        listStatus.add(map);
        return listStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_status_dialog_item);
        listView = (ListView) findViewById(R.id.lv_status);
        // The from keys and to ids pair up by index, so list_img fills iv_status_dialog and
        // list_value fills tv_status_dialog.
        SimpleAdapter mAdapter = new SimpleAdapter(this.context,
                buildStatusItems(),
                R.layout.login_status_dialog,
                new String[] { "list_img", "list_value" }, new int[] {
                        R.id.iv_status_dialog, R.id.tv_status_dialog });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new StatusItemClickListener(this));
    }

}
