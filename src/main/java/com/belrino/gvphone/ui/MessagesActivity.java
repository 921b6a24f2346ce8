/*
 * Shows the current account's message conversations, one row per contact, read from a SQLite join
 * of contacted_numbers and messages_threads. onCreate builds the account filter and opens the
 * database and query builder. Each onResume then calls loadThreads, which runs the query, installs
 * a new ConversationListAdapter and creates the broadcast receiver; onResume registers that
 * receiver and onPause unregisters it. A matching broadcast posts message 0 to the handler, which
 * re-runs the same query and swaps in the new cursor. Long-pressing a row opens a menu to view the
 * thread (marking it read first) or to delete it after a confirmation dialog.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.SuffixMatchReceiver;
import com.belrino.gvphone.ui.adapter.ConversationListAdapter;

import java.util.HashMap;
import java.util.Map;

public class MessagesActivity extends BaseActivity {
    /**
     * Opened writable in onCreate and reused for every thread query, both the first load and each
     * broadcast-driven refresh.
     */
    SQLiteDatabase database;
    String avatar;
    ConversationListAdapter adapter;
    SQLiteQueryBuilder queryBuilder;
    ListView listView;
    /**
     * Built in onCreate as "account_id = " followed by the id AccountUtils returns for the stored
     * avatar, so only that account's threads are listed.
     */
    String selection;
    NotificationManager notificationManager;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch the list and adapter directly.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:

                    listView.getFirstVisiblePosition();
                    // Reuses the tables that loadThreads set on queryBuilder. The receiver that
                    // sends this message is registered only after loadThreads has run, so the join
                    // is always in place here.
                    Cursor cursor = queryBuilder.query(database, projection, selection, null,
                            groupBy, null, sortOrder);

                    adapter.notifyDataSetChanged();
                    // The new cursor replaces the adapter's old one, and setting the adapter again
                    // rebinds every visible row.
                    adapter.changeCursor(cursor);
                    listView.setAdapter(adapter);

                    break;
            }
        }
    };
    /**
     * Grouping by contact_id makes max(latest_message_time) the newest time across all of a
     * contact's numbers. SQLite fills the other bare columns from the row that holds that maximum,
     * so the body and unread count belong to the newest thread. The _id column is the key column
     * Android cursor adapters expect.
     */
    String[] projection = new String[] {
            "_id",
            "max ( messages_threads.latest_message_time ) AS latest_message_time",
            "contacted_numbers.contact_id AS contact_id",
            "messages_threads.number_id AS number_id",
            "messages_threads.latest_message_body AS latest_message_body",
            "messages_threads.unread_count AS unread_count",
            "messages_threads.number AS number",
            "messages_threads.account_id AS account_id" };
    /**
     * A contact with two numbers, each with its own thread, collapses to one row.
     */
    String groupBy = " contact_id";
    /**
     * Newest conversations come first, and number_id breaks ties between rows with the same time.
     */
    String sortOrder = " latest_message_time DESC, number_id";
    /**
     * Holds the first visible row when the list was last paused. It is saved and restored only
     * when the list has more than 8 rows, so short lists always open at the top.
     */
    private int scrollPosition = 0;
    private ImageView backButton;
    private BroadcastReceiver updateReceiver;

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        ImageView plusImage = (ImageView) findViewById(R.id.iv_status);
        plusImage.setBackgroundResource(R.drawable.monkey_android_message_input);
        plusImage.setOnClickListener(this);

        findViewById(R.id.iv_title).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.Messages);
    }

    /**
     * The LEFT JOIN keeps contacted numbers that have no thread row; their message columns come
     * back null. Example: if the list had 12 rows and row 5 was first visible at the last pause,
     * the list reopens scrolled to row 5.
     */
    private void loadThreads() {
        queryBuilder.setTables("contacted_numbers LEFT JOIN messages_threads ON contacted_numbers.number_id=messages_threads.number_id");

        Cursor cursor = queryBuilder.query(database, projection, selection, null,
                groupBy, null, sortOrder);
        adapter = new ConversationListAdapter(this, cursor);
        listView.setAdapter(adapter);
        if (listView.getCount() > 8) {
            listView.setSelection(scrollPosition);
        }
        // A fresh receiver is built on every resume because onPause unregisters the previous one.
        // Intents that pass its check against the suffix "MessagesActivity" trigger a refresh
        // through the handler instead of querying inside the receiver.
        updateReceiver = new SuffixMatchReceiver() {
            @Override
            protected String getRequiredSuffix() {
                return MessagesActivity.class.getSimpleName();
            }

            @Override
            protected void onMatchedReceive(Context c, Intent i) {
                handler.sendEmptyMessage(0);
            }
        };
    }

    @Override
    protected void findViews() {
        // The activity is added to the application-wide list only if that list has already been
        // created.
        if (MyApplication.activityList != null) {
            MyApplication.activityList.add(this);
        }
        listView = (ListView) findViewById(R.id.lv_sms_session);
        View emptyView = findViewById(R.id.tv_empty_list);
        // The empty-list view is shown in place of the list whenever the cursor has no rows.
        listView.setEmptyView(emptyView);

        // Long-pressing a row calls onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(listView);

        initViews();
    }

    @Override
    protected void setLayout() {
        this.setContentView(R.layout.message_list);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindListeners() {
        // Sets the shared showMissedCalls flag to false during a fling and back to true once
        // scrolling stops. Touch scrolling leaves the flag unchanged.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        GVoiceSettings.showMissedCalls = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        GVoiceSettings.showMissedCalls = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        Map<String, String> paraMap;
        switch (v.getId()) {
            // The status icon, set up in initViews as a message-input image, opens
            // SendMessageActivity tagged as coming from "MessagesMain".
            case R.id.iv_status:
                HSAnalytics.sharedAnalytics().logEvent("Messages_NewMessageButton_Clicked");
                HSLog.d("ihsflurry", "Messages_NewMessageButton_Clicked = ");
                Intent keypadIntent = new Intent(MessagesActivity.this, SendMessageActivity.class);
                keypadIntent.putExtra("activityName", "MessagesMain");
                startActivity(keypadIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            // The on-screen back icon logs its source as "UI", while the hardware key logs
            // "Hardware" in onKeyUp.
            case R.id.iv_back:
                paraMap = new HashMap<>();
                paraMap.put("From", "UI");
                HSAnalytics.sharedAnalytics().logEvent("Messages_BackButton_Clicked", paraMap);
                HSLog.d("ihsflurry", "Messages_BackButton_Clicked = " + paraMap.toString());
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
        GVoiceSettings.messageCount = 0;
        GVoiceSettings.nameKey = "name";
        avatar = new PrefsStore(this).getString("avatar");
        // The selection must be built before onResume, because loadThreads and the handler both
        // filter on it.
        selection = "account_id = "
                + AccountUtils.getAccountId(avatar, 1);
        initAll();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification posted under id 111 whenever this screen is created.
        notificationManager.cancel(111);

        // onCreate always runs before onResume, so these are ready by the time loadThreads first
        // uses them.
        database = DatabaseHelper.getInstance(this).getWritableDatabase();
        queryBuilder = new SQLiteQueryBuilder();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.msg_modify, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
        HSAnalytics.sharedAnalytics().logEvent("Messages_Cell_LongPressed");
        HSLog.d("ihsflurry", "Messages_Cell_LongPressed = ");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Cursor cursor = adapter.getCursor();
        // Moves the adapter's cursor to the pressed row. Its contact_id column, the grouping key,
        // is passed on as the thread id.
        cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

        final long threadId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        final String number = cursor.getString(cursor.getColumnIndex("number"));
        switch (item.getItemId()) {
            case R.id.msg_menu_query:
                HSAnalytics.sharedAnalytics().logEvent("Messages_CellMenuViewButton_Clicked");
                HSLog.d("ihsflurry", "Messages_CellMenuViewButton_Clicked = ");
                Intent queryIntent = new Intent(MessagesActivity.this, ReplySmsActivity.class);
                queryIntent.putExtra("activityName", "MessagesActivity");
                queryIntent.putExtra("thread_id", threadId);
                queryIntent.putExtra("number", number);
                // mark thread read
                MessageUtils.markThreadRead(threadId);
                startActivity(queryIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.msg_menu_delete:
                HSAnalytics.sharedAnalytics().logEvent("Messages_CellMenuDeleteButton_Clicked");
                HSLog.d("ihsflurry", "Messages_CellMenuDeleteButton_Clicked = ");
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.msg_message_del_one)
                        .setPositiveButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // mark thread read
                                        MessageUtils.markThreadRead(threadId);
                                        // Deletion is keyed on the contact id and the stored
                                        // avatar, so it covers the grouped row the user pressed.
                                        MessageUtils.deleteThread(threadId, avatar);
                                        dialog.dismiss();

                                    }
                                }).create();
                dialogs.add(dialog);
                dialog.show();
                break;
        }
        return super.onContextItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        if (GVoiceSettings.imageCache != null) {
            // Empties the shared image cache when this screen is destroyed, if the cache exists.
            GVoiceSettings.imageCache.evictAll();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Map<String, String> paraMap;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                paraMap = new HashMap<>();
                paraMap.put("From", "Hardware");
                HSAnalytics.sharedAnalytics().logEvent("Messages_BackButton_Clicked", paraMap);
                HSLog.d("ihsflurry", "Messages_BackButton_Clicked = " + paraMap.toString());
                break;
        }
        // Back is logged here but not consumed, so the superclass still handles it.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; the next resume registers a newly built
        // receiver.
        unregisterReceiver(updateReceiver);
        // Uses the same more-than-8-rows rule that loadThreads checks before restoring the
        // position.
        if (listView.getCount() > 8) {
            scrollPosition = listView.getFirstVisiblePosition();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // Recomputes the shared screen metrics when the activity comes back from being stopped.
        CommonUtils.initScreenMetrics();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        GVoiceSettings.activeCall = ActivityName.MessagesActivity;
        // Re-queries on every resume, so the list reflects changes made in ReplySmsActivity or
        // SendMessageActivity.
        loadThreads();
        listView.setOnItemClickListener(new MessagesItemClickListener(this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belrino.gvphone.updatesms");
        intentFilter.addAction("status_change");
        registerReceiver(updateReceiver, intentFilter);
        super.onResume();
        // pendingIndex is set to 1 only after the superclass's onResume has run.
        GVoiceSettings.pendingIndex = 1;
    }
}
