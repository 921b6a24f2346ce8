/*
 * Lists the current account's call history, grouping back-to-back calls with the same contact into
 * one row, and lets the user open a row's contact details or clear the whole log. BaseActivity's
 * initAll drives setup: setLayout, findViews, bindListeners, then loadData, which builds the
 * adapter from queryCallLogs and creates the update receiver. onResume registers that receiver,
 * queries again and attaches the adapter. The receiver repeats the query on update broadcasts
 * while keeping the scroll position. Clearing goes through two dialogs, a one-item menu and a
 * confirmation, whose listeners are static nested classes holding the activity.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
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
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.model.CallRecord;
import com.belrino.gvphone.service.SuffixMatchReceiver;
import com.belrino.gvphone.ui.adapter.CallLogAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogsActivity extends BaseActivity
{
  ListView listView;
  /**
   * Created in loadData, but set on the list only in onResume and by the update receiver.
   */
  CallLogAdapter adapter;
  private ImageView backButton;
  private BroadcastReceiver updateReceiver;
  /**
   * Stored "avatar" preference; it must be set before loadData queries the log.
   */
  private String avatarId;
  private View emptyView;
  /**
   * First visible row, saved in onPause and restored in onResume; left unchanged when the list has
   * 8 or fewer rows.
   */
  private int scrollPosition = 0;
  
  /**
   * Confirmation for clearing the log. It is added to dialogs so that
   * BaseActivity.dismissAllDialogs closes it on destroy. OK deletes the log; Cancel does nothing.
   */
  final void showConfirmDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    
    builder.setPositiveButton(R.string.Cancel, new ClearCancelListener(this));
    builder.setNegativeButton(R.string.ok, new ClearConfirmListener(this));
    this.dialogs.add(builder.create());
    builder.show();
  }
  
  /**
   * Adapts the shared title bar: the status icon becomes the menu button handled in onClick, the
   * image title is hidden, and a text title is shown.
   */
  private void initTitleBar() {
    this.backButton = ((ImageView)findViewById(R.id.iv_back));
    ImageView btnStatus = (ImageView)findViewById(R.id.iv_status);
    btnStatus.setBackgroundResource(R.drawable.monkey_android_menu);
    btnStatus.setOnClickListener(this);
    findViewById(R.id.iv_title).setVisibility(8);
    
    TextView text = (TextView)findViewById(R.id.tv_title);
    text.setVisibility(0);
    text.setText(R.string.CallLogs);
  }

  /**
   * Returns CallRecord objects for the stored account, newest first. Rows come from calllogs
   * left-joined to contacted_numbers on number_id and are filtered by the account id that
   * AccountUtils derives from avatarId.
   */
  final List queryCallLogs()
  {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("calllogs LEFT JOIN contacted_numbers ON calllogs.number_id=contacted_numbers.number_id");
        Cursor cursor = qb.query(db, null, "account_id = " + AccountUtils.getAccountId(avatarId, 1), null, null, null, "start_time DESC");

        // recordId holds the contact id of the last record added; -1 means none yet, so the first
        // row always starts a new record.
        int i = 0;
        long recordId = -1L;

        List callRecords = new ArrayList();
        for (; cursor.moveToNext(); ) {
            CallRecord record = new CallRecord();
            record.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
            record.setEndTime(cursor.getLong(cursor.getColumnIndex("start_time")));
            record.number = cursor.getString(cursor.getColumnIndex("number"));
            record.id = cursor.getLong(cursor.getColumnIndex("contact_id"));
            record.contactName = cursor.getString(cursor.getColumnIndex("number_id"));

            // Direction comes from is_outgoing, but a row whose state column is 2 gets direction 2
            // regardless of that flag.
            i = cursor.getInt(cursor.getColumnIndex("is_outgoing"));
            if (cursor.getInt(cursor.getColumnIndex("state")) == 2) {
                i = 2;
            }
            record.setDirection(i);
            // State starts at 1 and serves as the call count of the grouped row.
            record.setState(1);

            // consecutive calls of the same contact are merged into the previous entry
            if ((recordId != -1L) && (recordId == record.id)) {
                // Example: rows for contact 7 at times 300 and 200, then contact 9 at 100, give
                // two records: contact 7 with state 2 and start time 200, and contact 9 with state
                // 1. Because rows arrive by start_time descending, the grouped start moves back to
                // the oldest call in the run. Calls to one contact separated by another contact's
                // call stay in separate rows.
                CallRecord topRecord = (CallRecord)callRecords.get(callRecords.size() - 1);

                topRecord.setState(topRecord.getState() + 1);
                topRecord.setEndTime(topRecord.getEndTime());
                topRecord.setStartTime(record.getStartTime());
                topRecord.setDirection(topRecord.getDirection());
            } else {
                callRecords.add(record);
                recordId = record.id;
            }
        }
        cursor.close();

        return callRecords;

    }

  
  /**
   * Registers this activity in MyApplication.openActivities when that list exists; onDestroy
   * removes it again. The log is marked read as soon as the screen is built.
   */
  protected void findViews() {
    if (MyApplication.openActivities != null) {
      MyApplication.openActivities.add(this);
    }
    this.listView = ((ListView)findViewById(R.id.lv_calllog_list));
    initTitleBar();
    CallControlBase.markCallLogsRead();
    this.emptyView = findViewById(R.id.log_empty_list);
    // The list shows this view in place of rows whenever the adapter is empty.
    this.listView.setEmptyView(this.emptyView);
  }

  protected void setLayout() {
    setContentView(R.layout.calllogs_list);
  }
  
  protected void loadData()
  {

    // The adapter is filled here but attached to the list only in onResume.
    List call_list = queryCallLogs();
    this.adapter = new CallLogAdapter( call_list, this);

    // The receiver is only constructed here; onResume registers it and onDestroy unregisters it.
    this.updateReceiver = new CallLogsUpdateReceiver(this);
    this.listView.setOnItemClickListener(new CallLogItemClickListener(this));
  }
  
  /**
   * Runs after findViews, which has already looked up the back button and the list.
   */
  protected void bindListeners() {
    this.backButton.setOnClickListener(this);
    this.listView.setOnScrollListener(new CallLogScrollListener(this));
  }
  
  /**
   * The back icon logs an analytics event with From=UI and finishes with a transition. The status
   * icon logs a menu event and opens a one-item menu whose only entry leads to the clear
   * confirmation.
   */
  public void onClick(View v)
  {
    switch (v.getId()) {
    case R.id.iv_back: 
      Map args = new HashMap();
      args.put("From", "UI");
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_BackButton_Clicked", args);
      HSLog.d("ihsflurry", "CallLogs_BackButton_Clicked" + " = " + args.toString());
      finish();
      overridePendingTransition(17432576, 17432577);
      break;
    case R.id.iv_status: 
      Map args2 = new HashMap();
      args2.put("From", "UI");
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_MenuButton_Clicked", args2);
      HSLog.d("ihsflurry", "CallLogs_MenuButton_Clicked" + " = " + args2.toString());
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setItems(new String[] { getResources().getString(R.string.clearCalllog) }, new ClearMenuButtonListener(this));
      AlertDialog al = builder.create();
      this.dialogs.add(al);
      al.show();
    }
  }

  /**
   * avatarId is read before super.onCreate because BaseActivity.onCreate runs loadData, which
   * queries the log with it.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    PrefsStore store = new PrefsStore(this);
    avatarId = store.getString("avatar");
    super.onCreate(savedInstanceState);
    HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
  }
  
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    new MenuInflater(this).inflate(R.menu.calllog_modify, menu);
    super.onCreateContextMenu(menu, v, menuInfo);
  }
  
  protected void onDestroy() {
    unregisterReceiver(this.updateReceiver);
    if (MyApplication.openActivities != null)
      MyApplication.openActivities.remove(this);
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Hardware keys log the same events as the on-screen buttons, but with From=Hardware; the
   * menu-event branch also opens the clear menu. Every key is still passed to the superclass after
   * logging.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Map args;
    switch (keyCode) {
    case 4: 
      args = new HashMap();
      args.put("From", "Hardware");
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_BackButton_Clicked", args);
      HSLog.d("ihsflurry", "CallLogs_BackButton_Clicked" + " = " + args.toString());
      break;
    case 82: 
      args = new HashMap();
      args.put("From", "Hardware");
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_MenuButton_Clicked", args);
      HSLog.d("ihsflurry", "CallLogs_MenuButton_Clicked" + " = " + args.toString());
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setItems(new String[] { getResources().getString(R.string.clearCalllog) }, new ClearMenuKeyListener(this));
      this.dialogs.add(builder.create());
      builder.show();
    }
    return super.onKeyUp(keyCode, event);
  }
  
  protected void onPause() {
    // The position is saved only for lists longer than 8 rows, matching the restore in onResume
    // and in the receiver.
    if (this.listView.getCount() > 8) {
      this.scrollPosition = this.listView.getFirstVisiblePosition();
    }
    super.onPause();
  }
  
  protected void onRestart() {
    CommonUtils.initScreenMetrics();
    super.onRestart();
  }
  
  protected void onResume() {
    // Registers for the update-log action and status_change each time the screen resumes, then
    // queries again so that changes made while paused appear.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.belrino.gvphone.updatecalllogs");
    filter.addAction("status_change");
    registerReceiver(this.updateReceiver, filter);
    GVoiceSettings.activeCall = ActivityName.CallLogsActivity;

    List call_list = queryCallLogs();
    // setCalls replaces the adapter's list with the fresh query before the adapter is attached.
    this.adapter.setCalls(call_list);
    this.adapter.notifyDataSetChanged();
    this.listView.setAdapter(this.adapter);
    if (this.listView.getCount() > 8) {
      this.listView.setSelection(this.scrollPosition);
    }
    ((NotificationManager)getSystemService("notification")).cancel(110);
    CallControlBase.markCallLogsRead();
    super.onResume();
  }

  /**
   * Reloads the list on a matching broadcast. getRequiredSuffix supplies this class's simple name
   * to the SuffixMatchReceiver base, and onMatchedReceive is the callback it invokes.
   */
  private static class CallLogsUpdateReceiver extends SuffixMatchReceiver
  {
    final CallLogsActivity activity;

    @Override
    protected String getRequiredSuffix()
    {
      return CallLogsActivity.class.getSimpleName();
    }

    @Override
    protected void onMatchedReceive(Context context, Intent intent)
    {
      // The first visible row is read before the adapter is set again, since resetting the adapter
      // scrolls the list back to the top.
      int position = activity.listView.getFirstVisiblePosition();
      List callList = activity.queryCallLogs();
      activity.adapter.setCalls(callList);
      activity.listView.setAdapter(activity.adapter);
      activity.adapter.notifyDataSetChanged();
      if (activity.listView.getCount() > 8)
      {
        activity.listView.setSelection(position);
      }
    }

    CallLogsUpdateReceiver(CallLogsActivity callLogsActivity)
    {
      super();
      activity = callLogsActivity;
    }
  }

  private static class CallLogItemClickListener implements AdapterView.OnItemClickListener
  {
    final CallLogsActivity activity;

    /**
     * Opens ContactInfoActivity for the tapped group. call_count carries the grouped record's
     * state, start_time and end_time come from the record, and the contact id and number go along
     * as extras.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_ContactInfoButton_Clicked");
      CallRecord record = (CallRecord)activity.adapter.getItem(position);

      Bundle bundle = new Bundle();
      bundle.putLong("end_time", record.getEndTime());
      bundle.putLong("start_time", record.getStartTime());
      bundle.putInt("call_count", record.getState());
      bundle.putString("from", "CallLogsInfo");
      String number = record.number;
      Intent infoIntent = new Intent(activity, ContactInfoActivity.class);
      infoIntent.putExtra("contact_id", record.id);
      infoIntent.putExtras(bundle);
      infoIntent.putExtra("number", number);
      activity.startActivity(infoIntent);
      activity.overridePendingTransition(17432576, 17432577);
    }

    CallLogItemClickListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }

  private static class CallLogScrollListener implements AbsListView.OnScrollListener
  {
    final CallLogsActivity activity;

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    /**
     * Scroll state 0 turns GVoiceSettings.playSounds on and 2 turns it off; 1 and any other value
     * leave it unchanged.
     */
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
      switch (scrollState) {
        case 0: {
          GVoiceSettings.playSounds = true;
          return;
        }
        case 2: {
          GVoiceSettings.playSounds = false;
          return;
        }
        case 1: {
          return;
        }
      }

    }

    CallLogScrollListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }

  /**
   * Handles the item in the menu opened by the on-screen button: it logs an event and opens the
   * clear confirmation. ClearMenuKeyListener does the same for the hardware menu path.
   */
  private static class ClearMenuButtonListener implements DialogInterface.OnClickListener
  {
    final CallLogsActivity activity;

    public void onClick(DialogInterface dialog, int which)
    {
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_MenuClearButton_Clicked");
      activity.showConfirmDialog(activity.getString(R.string.clearCalllog_title), activity.getString(R.string.delete_alert_msg));
    }

    ClearMenuButtonListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }

  private static class ClearCancelListener implements DialogInterface.OnClickListener
  {
    final CallLogsActivity activity;

    /**
     * Nothing to do; the dialog closes by itself after a button press.
     */
    public void onClick(DialogInterface dialog, int id)
    {
    }

    ClearCancelListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }

  private static class ClearConfirmListener implements DialogInterface.OnClickListener
  {
    final CallLogsActivity activity;

    /**
     * Deletes every calllogs row, since the selection and its arguments are null. The intent
     * carries the same action that the update receiver registers for.
     */
    public void onClick(DialogInterface dialog, int id)
    {
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_ClearConfirmButton_Clicked");
      Intent intent = new Intent().setAction("com.belrino.gvphone.updatecalllogs");
      StatusConstants.dbHelper.deleteRows("calllogs", (String) null, (String[]) null, intent);
    }

    ClearConfirmListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }

  private static class ClearMenuKeyListener implements DialogInterface.OnClickListener
  {
    final CallLogsActivity activity;

    public void onClick(DialogInterface dialog, int which)
    {
      HSAnalytics.sharedAnalytics().logEvent("CallLogs_MenuClearButton_Clicked");
      activity.showConfirmDialog(activity.getString(R.string.clearCalllog_title), activity.getString(R.string.delete_alert_msg));
    }

    ClearMenuKeyListener(CallLogsActivity callLogsActivity)
    {
      activity = callLogsActivity;
    }
  }
}
