/*
 * Shows the call history as a list in which consecutive calls with the same contact are merged
 * into one row. onCreate registers the activity with the call log manager, the contacts manager
 * and the change notifier, and onDestroy removes it from all three. Each of their callbacks starts
 * a LoadCallLogsTask. The task queries call events off the UI thread, groups them, stores the
 * result in the static callLogs list and calls refreshList, which rebinds the adapter and restores
 * the scroll position. The header menu and the hardware menu key offer to clear the log after a
 * confirmation, and tapping a row opens CalllogInfoActivity.
 */
package com.belrino.moplusapp.calllog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.ContactsManager;
import com.tormerio.contacts.api.ContactsManager.ContactsListener;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.calllog.CallLogAdapter.CallLogItem;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.CallLogManager.CallLogEvent;
import com.belrino.tiger.api.CallLogManager.CallLogListener;
import com.belrino.tiger.api.ChangeNotifier;
import com.belrino.tiger.api.ChangeNotifier.ChangeListener;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.phone.TigerPhoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallLogActivity extends BaseActivity implements ContactsListener,
        ChangeListener, CallLogListener {

    /**
     * Shared by every instance of this activity, so a recreated screen can show the last loaded
     * list in onStart before a new query finishes. It stays null until the first load completes;
     * while it is null, refreshList does nothing and the loading dialog may be shown.
     */
    private static List<CallLogItem> callLogs;
    private ListView callLogList;
    private View emptyView;
    private CallLogAdapter callLogAdapter;
    private ImageView backButton;
    private ProgressDialog loadingDialog;
    /**
     * True only between onResume and onPause; onCallLogChanged returns it to the call log manager.
     */
    private boolean resumed;
    /**
     * -1 means no position is saved. onStop sets it when the list has more than 8 rows, and
     * refreshList uses it once and then resets it.
     */
    private int savedPosition = -1;

    /**
     * The button labelled Cancel is set as the positive button and does nothing. The OK button is
     * set as the negative button and clears the log on a new thread, so the UI thread does not
     * block while the manager works.
     */
    private void showClearConfirmDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallLogActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Analytics.logEvent("CallLogs_ClearConfirmButton_Clicked");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        TigerPhoneManager.getInstance().clearCallLogs();
                    }
                }).start();
            }
        });
        dialogs.add(builder.create());
        builder.show();
    }

    /**
     * Adapts the shared header layout. The status icon becomes a menu button whose clicks go to
     * onClick, and the image title is replaced by a text title.
     */
    private void initHeader() {
        backButton = (ImageView) findViewById(R.id.iv_public_header_back);
        ImageView statusView = (ImageView) findViewById(R.id.iv_public_header_status);
        statusView.setBackgroundResource(R.drawable.monkey_android_menu);
        statusView.setOnClickListener(this);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView titleView = (TextView) findViewById(R.id.tv_public_header_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.CallLogs);
    }

    /**
     * Rebinding the adapter resets the list to the top, so the position is chosen first and
     * reapplied afterwards. A saved position is used only when it is above 0; otherwise the
     * current first visible row is kept. For example, if onStop saved 12, the list is reselected
     * at row 12 and savedPosition returns to -1, so later refreshes keep whatever row the user
     * scrolls to. The position is only reapplied when there are more than 8 rows, the same
     * threshold onStop uses.
     */
    private void refreshList() {
        if (callLogs == null) {
            return;
        }
        int index = 0;
        if (savedPosition > 0) {
            index = savedPosition;
        } else {
            index = callLogList.getFirstVisiblePosition();
        }
        savedPosition = -1;
        callLogAdapter.setData(callLogs);
        callLogList.setAdapter(callLogAdapter);
        callLogAdapter.notifyDataSetChanged();
        if (callLogList.getCount() > 8) {
            Logger.info("set call log list view position: " + index);
            callLogList.setSelection(index);
        }
    }

    /**
     * The from_notification extra marks a launch from the missed-call notification; such launches
     * are logged to analytics.
     */
    private void checkNotificationIntent() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("from_notification", false)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("Type", "MissedCall");
            Analytics.logEvent("Notification_Clicked", map);
        }
    }

    /**
     * A new dialog is created only when none is showing, so repeated loads do not stack dialogs.
     * It is not shown while the activity is finishing, because a window cannot be opened for an
     * activity that is going away.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading_calllogs));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
            if (!this.isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate()");
        // Installs a thread policy that detects network access on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
        checkNotificationIntent();
        ActivityHelper.init(this);
        // These listeners can start load tasks before the views exist. This is harmless because
        // the task result is delivered on the main thread after onCreate has already set up
        // callLogList and the adapter.
        TigerManager.getInstance().getCallLogManager().addListener(this);
        ContactsManager.addListener(this);
        ChangeNotifier.addListener((ChangeListener) this);
        setContentView(R.layout.calllogs_list);
        initViews();
        initAdapter();
    }

    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart()");
        // Shows any cached list at once and then reloads it from the manager. The sync runs on its
        // own thread so it does not block the UI thread.
        refreshList();
        new LoadCallLogsTask().execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TigerPhoneManager.getInstance().syncCallLogs();
            }
        }).start();
    }

    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    protected void onStop() {
        super.onStop();
        // Remembers the scroll position for the next refresh, but only when the list has more than
        // 8 rows.
        if (callLogList.getCount() > 8) {
            savedPosition = callLogList.getFirstVisiblePosition();
        }
        // Closes the loading dialog so it is not left over the screen while the activity is
        // stopped.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void onDestroy() {
        Logger.debug("onDestroy()");
        // Undoes the three registrations made in onCreate so the managers stop calling back into a
        // destroyed activity.
        TigerManager.getInstance().getCallLogManager().removeListener(this);
        ContactsManager.removeListener(this);
        ChangeNotifier.removeListener(this);
        super.onDestroy();
        if (callLogAdapter != null) {
            callLogAdapter.release();
        }
    }

    @Override
    public void onContactsChanged(List<String> uids) {
        new LoadCallLogsTask().execute();
    }

    @Override
    public void onContactsChanged(Set<String> ids) {
        new LoadCallLogsTask().execute();

    }

    @Override
    public boolean onCallLogChanged(CallLogEvent callLogChange) {
        new LoadCallLogsTask().execute();
        // A reload is started whether or not the activity is visible; the return value reports
        // only whether the activity is in the foreground.
        return resumed;
    }

    /**
     * Each change event creates a new task. The query runs in doInBackground, and onPostExecute
     * hands the grouped list to showResult on the UI thread.
     */
    private class LoadCallLogsTask extends
            AsyncTask<Void, List<CallLogItem>, List<CallLogItem>> {
        /**
         * Returns null when the manager returns null; the static list then becomes null, so
         * refreshList skips the update. Events are handled in query order. Each event either
         * extends the last item when the contact keys match, or starts a new item. The call type
         * code is 2 when status is 2, 1 for other incoming calls and 0 otherwise.
         */
        protected List<CallLogItem> queryCallLogs(Void... params) {
            List<CallLogItem> itemList = null;
            List<CallLogEvent> dataList = TigerPhoneManager.getInstance().queryCallLogs();
            if (null == dataList) {
                Logger.debug("queryData(), data list is null");
            } else {
                Logger.debug("queryData(), dataList size = " + dataList.size());
                itemList = new ArrayList<CallLogItem>();
                for (CallLogEvent data : dataList) {
                    // consecutive entries of the same contact are merged into one item
                    if (itemList.size() != 0
                            && itemList.get(itemList.size() - 1).contact.getContactKey().equals(data.contact
                                    .getContactKey())) {
                        CallLogItem item = itemList.get(itemList.size() - 1);
                        // callTypes is written at index callCount, so this check limits writes to
                        // indexes 0 to 2, while callCount keeps growing past 3.
                        if (item.callCount < 3) {
                            int type = 0;
                            if (2 == data.call.status) {
                                type = 2;
                            } else if (data.call.incoming) {
                                type = 1;
                            } else {
                                type = 0;
                            }
                            int index = item.callCount;
                            item.callTypes[index] = type;
                        }
                        // startTime and detail take the values of the latest merged event, while
                        // endTime keeps the first event's time. For example, events for contact A
                        // at times 100 (incoming) and 90 (outgoing), followed by one for contact
                        // B, produce an A row with count 2, types 1 then 0, endTime 100 and
                        // startTime 90, then a B row with count 1.
                        item.startTime = data.call.time;
                        item.detail = data.detail;
                        item.callCount = item.callCount + 1;

                    } else {
                        CallLogItem item = new CallLogItem();
                        item.callCount = 1;
                        item.id = data.call.id;
                        item.number = data.call.number;
                        item.contact = data.contact;
                        item.detail = data.detail;
                        item.startTime = data.call.time;
                        item.endTime = data.call.time;
                        Logger.debug("queryData(), data.routeType = "
                                + data.call.routeType);
                        item.routeType = data.call.routeType;
                        int type = 0;
                        if (2 == data.call.status) {
                            type = 2;
                        } else if (data.call.incoming) {
                            type = 1;
                        } else {
                            type = 0;
                        }
                        item.callTypes[0] = type;
                        itemList.add(item);
                    }
                }
                Logger.debug("queryData(), list count = " + itemList.size());
            }
            return itemList;
        }

        /**
         * Called from onPostExecute on the UI thread, so runOnUiThread runs refreshList
         * immediately. The static field is replaced even with a null result.
         */
        protected void showResult(List<CallLogItem> list) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            CallLogActivity.callLogs = list;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });

        }

        @Override
        protected List<CallLogItem> doInBackground(Void... params) {
            return queryCallLogs(params);
        }

        @Override
        protected void onPostExecute(List<CallLogItem> result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog appears only before the first successful load; later reloads
            // update the list without it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callLogs == null) {
                        showLoadingDialog();
                    }
                }
            });
            super.onPreExecute();
        }

    }

    /**
     * initHeader must run before the back button listener is set, because it assigns backButton.
     * The empty view is shown by the ListView whenever the adapter has no rows.
     */
    protected void initViews() {
        callLogList = (ListView) findViewById(R.id.lv_calllog_list);
        initHeader();
        emptyView = findViewById(R.id.log_empty_list);
        callLogList.setEmptyView(emptyView);
        callLogList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Logger.debug("onScrollStateChanged(), scroll state = " + scrollState);
            }
        });

        backButton.setOnClickListener(this);
        callLogList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView,
                    int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Each row click passes the contact object, the first and latest event times, the contact key,
     * the call count and the number to the detail screen. father_activity names this class as the
     * caller.
     */
    protected void initAdapter() {
        callLogAdapter = new CallLogAdapter(this);
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Analytics.logEvent("CallLogs_ContactInfoButton_Clicked");
                CallLogItem item = callLogAdapter.getItem(position);
                Bundle data = new Bundle();
                data.putLong("end_time", item.endTime);
                data.putLong("start_time", item.startTime);
                data.putString("contact_id", item.contact.getContactKey());
                data.putInt("call_count", item.callCount);
                data.putString("number", item.number);
                Intent info = new Intent(CallLogActivity.this, CalllogInfoActivity.class);
                info.putExtra("contact", item.contact);
                info.putExtra("father_activity", CallLogActivity.class.getSimpleName());
                info.putExtras(data);
                startActivity( info ) ;
            }
          });
    }

    @Override
    public void onCallLogRefresh() {
        new LoadCallLogsTask().execute();
    }

    @Override
    public void refreshAccountState() {
        new LoadCallLogsTask().execute();
    }
    /**
     * Handles the two header buttons: back leaves through ActivityExitHelper, and the menu button
     * opens a one-item list whose only entry leads to the clear confirmation.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_public_header_back) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("From", "UI");
            Analytics.logEvent("CallLogs_BackButton_Clicked", map);
            ActivityExitHelper.exit(CallLogActivity.this);
        } else if (id == R.id.iv_public_header_status) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("From", "UI");
            Analytics.logEvent("CallLogs_MenuButton_Clicked", map);
            AlertDialog.Builder builder = new AlertDialog.Builder(CallLogActivity.this);
            builder.setItems(
                    new String[] { getResources().getString(
                            R.string.clearCalllog) },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Analytics.logEvent("CallLogs_MenuClearButton_Clicked");
                            showClearConfirmDialog(
                                    getString(R.string.clearCalllog_title),
                                    getString(R.string.delete_alert_msg));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialogs.add(dialog);
            dialog.show();
        }
    }

    /**
     * Hardware back and menu repeat the header button actions, logged with From set to Hardware.
     * The key is still passed to the superclass afterwards.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Map<String, String> map = new HashMap<String, String>();
            map.put("From", "Hardware");
            Analytics.logEvent("CallLogs_BackButton_Clicked", map);
            ActivityExitHelper.exit(CallLogActivity.this);
            break;
        case KeyEvent.KEYCODE_MENU:
            Map<String, String> mapMenu = new HashMap<String, String>();
            mapMenu.put("From", "Hardware");
            Analytics.logEvent("CallLogs_MenuButton_Clicked", mapMenu);
            AlertDialog.Builder builder = new AlertDialog.Builder(CallLogActivity.this);
            builder.setItems(
                    new String[] { getResources().getString(
                            R.string.clearCalllog) },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Analytics.logEvent("CallLogs_MenuClearButton_Clicked");
                            showClearConfirmDialog(
                                    getString(R.string.clearCalllog_title),
                                    getString(R.string.delete_alert_msg));
                        }
                    });
            dialogs.add(builder.create());
            builder.show();
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the context menu from the calllog_modify menu resource.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.calllog_modify, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
