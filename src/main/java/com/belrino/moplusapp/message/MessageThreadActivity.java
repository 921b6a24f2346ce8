/*
 * Lists the user's message threads and keeps that list current by reloading it whenever a message,
 * contact or change event arrives, and on every resume. Each reload runs loadThreads on a worker
 * thread, stores the result in the static messageThreads and posts what=10 to messageHandler. On
 * the main thread, the handler then dismisses the loading dialog and either creates the adapter or
 * refreshes it, restoring the scroll position saved in onPause. Tapping a thread opens
 * MultiMediaChatActivity for its contact and numbers and gives CallNotifier the other unread
 * threads. A long press offers deletion. Listeners added in onCreate are removed in onDestroy.
 */
package com.belrino.moplusapp.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.ContactsManager;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.ChangeNotifier;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.Message2;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.MessageManager;
import com.belrino.tiger.api.MessageManager.MessageThread;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageThreadActivity extends BaseActivity implements ContactsManager.ContactChangeListener,
        ChangeNotifier.ChangeListener, MessageManager.MessageListener
{

    private MessageThreadAdapter threadAdapter;

    private ListView             messageListView;

    private ImageView            backButton;

    private ProgressDialog       loadingDialog;

    private MessageManager       messageManager;

    /**
     * Being static, the list outlives any one instance of the activity. A later instance finds it
     * non-null, so onResume shows it at once and reloadMessages skips the loading dialog.
     */
    private static List<MessageThread> messageThreads;

    /**
     * Written in onPause and replayed when the list refreshes; it stays 0 until a pause happens
     * with more than 8 rows.
     */
    private int                  firstVisiblePosition = 0;

    @SuppressLint("HandlerLeak")
    private Handler              messageHandler       = new Handler()
                                                      {
                                                          @Override
                                                          public void handleMessage(Message msg)
                                                          {
                                                              switch (msg.what)
                                                              {
                                                                  // thread list has been loaded
                                                                  case 10:
                                                                      // messageThreads is still null if no load has
                                                                      // finished yet, so there is nothing to display.
                                                                      if (messageThreads != null)
                                                                      {
                                                                          if (loadingDialog != null
                                                                                  && loadingDialog.isShowing())
                                                                          {
                                                                              loadingDialog.dismiss();
                                                                          }
                                                                          // The first completed load installs the adapter.
                                                                          // Later loads swap the data in place, so the
                                                                          // ListView keeps the same adapter.
                                                                          if (threadAdapter == null)
                                                                          {
                                                                              threadAdapter = new MessageThreadAdapter(
                                                                                      MessageThreadActivity.this,
                                                                                      messageThreads);
                                                                              messageListView
                                                                                      .setAdapter(threadAdapter);
                                                                          }
                                                                          else
                                                                          {
                                                                              threadAdapter
                                                                                      .setThreads(messageThreads);
                                                                              // The threshold matches onPause, which only records
                                                                              // a position above 8 rows. With, say, 5 threads, the
                                                                              // list is never scrolled.
                                                                              if (messageListView.getCount() > 8)
                                                                              {
                                                                                  messageListView
                                                                                          .setSelection(firstVisiblePosition);
                                                                              }
                                                                          }
                                                                      }
                                                                      break;
                                                              }
                                                          }
                                                      };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the rest of setup so the analytics event reflects how the screen was
        // reached.
        trackNotificationClick();
        ActivityHelper.register(this);
        messageManager = TigerManager.getInstance().getMessageManager();
        // These three registrations are undone in onDestroy; each event they deliver leads to
        // reloadMessages.
        messageManager.addListener(this);
        ContactsManager.register(this);
        ChangeNotifier.register((ChangeNotifier.ChangeListener) this);
        setContentView(R.layout.message_list);
        messageListView = (ListView) findViewById(R.id.lv_sms_session);
        View view = findViewById(R.id.tv_empty_list);
        // Until the first load installs an adapter, and whenever it has no rows, the ListView
        // shows tv_empty_list instead.
        messageListView.setEmptyView(view);
        // Enables the long-press menu that onCreateContextMenu builds and onContextItemSelected
        // handles.
        registerForContextMenu(messageListView);
        initHeader();
        messageListView.setOnItemClickListener(new ThreadItemClickListener());
    }

    private void initHeader()
    {
        backButton = (ImageView) findViewById(R.id.iv_public_header_back);
        // The activity itself is the click listener; onClick tells the two header views apart by
        // id.
        backButton.setOnClickListener(this);

        ImageView newmsg = (ImageView) findViewById(R.id.iv_public_header_status);
        newmsg.setBackgroundResource(R.drawable.monkey_android_message_input);
        newmsg.setOnClickListener(this);

        // Hides the image title and shows a text title in its place.
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_public_header_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.Messages);
    }

    private void reloadMessages()
    {
        // The dialog appears only while no list has ever been loaded; later reloads refresh
        // silently.
        if (messageThreads == null)
        {
            showLoadingDialog();
        }

        // Each call starts its own thread. Each thread assigns messageThreads and posts what=10,
        // so the list shown is whichever load finishes last.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                messageThreads = messageManager.loadThreads(false);
                messageHandler.sendEmptyMessage(10);
            }
        }).start();
    }

    private void trackNotificationClick()
    {
        Intent intent = getIntent();
        // The extra defaults to false, so a normal launch logs nothing.
        boolean isNotificationClicked = intent.getBooleanExtra("from_notification", false);
        if (isNotificationClicked)
        {
            Map<String, String> onClick = new HashMap<String, String>();
            onClick.put("Type", "NewMessage");
            Analytics.logEvent("Notification_Clicked", onClick);
        }
    }

    private void showLoadingDialog()
    {
        // A single dialog is reused. It can be dismissed with back but not by touching outside it.
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            return;
        }
        if (loadingDialog == null)
        {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading_messages));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
        }

        // An activity that is finishing does not show the dialog.
        if (!isFinishing())
        {
            loadingDialog.show();
        }
    }

    /**
     * @return the threads with unread messages, except the one at the given position
     */
    public ArrayList<MessageThread> getUnreadThreads(int postionid)
    {

        ArrayList<MessageThread> unreadThreads = new ArrayList<MessageManager.MessageThread>();

        // Index i matches the adapter position, so the tapped thread is left out even if unread.
        // For example, with unread counts [2, 0, 5] and position 2, the result holds only thread
        // 0.
        for (int i = 0; i < threadAdapter.getThreads().size(); i++)
        {
            MessageThread t = threadAdapter.getThreads().get(i);
            {
                if (postionid != i)
                {
                    if (t.unreadCount > 0)
                    {
                        unreadThreads.add(t);
                    }
                }
            }
        }
        return unreadThreads;
    }

    /**
     * Reached only through the ListView, which has rows only once the handler has installed
     * threadAdapter.
     */
    private final class ThreadItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            MessageThread thread = threadAdapter.getItem(position);

            // The unread threads are handed over before the chat screen starts.
            CallNotifier.getInstance().setThreads(getUnreadThreads(position));

            Intent intent = new Intent(MessageThreadActivity.this, MultiMediaChatActivity.class);
            intent.putExtra("father_activity", MessageThreadActivity.class.getSimpleName());
            // The contact extra is added only when the thread has a contact, but the numbers are
            // always passed.
            if (thread.contact != null)
            {
                Logger.debug("onItemClick()， start ReplySmsActivity, extra contact id = "
                        + thread.contact.getContactKey());
                intent.putExtra("contact", thread.contact);
            }

            intent.putStringArrayListExtra("message_numbers", thread.getNumbers());

            startActivity(intent);
        }

    }

    /**
     * Content updates leave the list as it is; the callbacks below reload it.
     */
    @Override
    public void onMessageContentUpdated(long id, MessageContent mc)
    {

    }

    /**
     * This and each callback below ignore their arguments and reload the whole thread list.
     */
    @Override
    public void onMessageStateChanged(long accountId, boolean isCallOut, CallManager.CallType callType,
            Message2.MessageEvent me)
    {
        reloadMessages();
    }

    @SuppressWarnings("boxing")
	@Override
    public void onMessageDeleted(com.belrino.tiger.api.ChatMessage message)
    {
        reloadMessages();
    }

    @SuppressWarnings({"boxing"})
	@Override
    public void onContactsChanged(List<String> threadIds)
    {
        reloadMessages();

    }

    @SuppressWarnings("boxing")
	@Override
    public void onMessageRead(List<Long> messageIds, int flags)
    {
        reloadMessages();

    }

    @Override
    public void onContactsChanged(Set<String> numbersChanged)
    {
        reloadMessages();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public boolean onMessageCreated(com.belrino.tiger.api.ChatMessage messageSent)
    {
        // Reloads like the others and returns false in every case.
        reloadMessages();
        return false;
    }

    @Override
    public void onClick(View v)
    {
        int viewID = v.getId();
        if (viewID == R.id.iv_public_header_back)
        {
            // Both back paths log the same event name, and the From value tells them apart: "UI"
            // here, "Hardware" in onKeyUp.
            Map<String, String> onClick = new HashMap<String, String>();
            onClick.put("From", "UI");
            Analytics.logEvent("Messages_BackButton_Clicked", onClick);
            Logger.log("ihsflurry", "Messages_BackButton_Clicked = " + onClick.toString());
            ActivityExitHelper.exit(this);
        }
        else if (viewID == R.id.iv_public_header_status)
        {
            Analytics.logEvent("Messages_NewMessageButton_Clicked");
            Logger.log("ihsflurry", "Messages_NewMessageButton_Clicked = ");
            Intent intent = new Intent(this, SendMessageActivity.class);
            intent.putExtra("activityName", MessageThreadActivity.class.getSimpleName());
            startActivity(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Held in a final local so the worker thread can still read the pressed row's position
        // after this method returns.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
        {
            case R.id.msg_menu_delete:
                Analytics.logEvent("Messages_CellMenuDeleteButton_Clicked");
                Logger.log("ihsflurry", "Messages_CellMenuDeleteButton_Clicked = ");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The positive button is labelled Cancel and only dismisses. The delete action
                // sits on the negative button.
                builder.setTitle(R.string.delete).setMessage(R.string.msg_message_del_one)
                        .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, int which)
                            {
                                // Deletion runs off the UI thread, and the dialog stays open until
                                // deleteThread returns.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The thread is resolved by the menu's row position when
                                        // the deletion runs, not when the menu opened.
                                        MessageThread thread = threadAdapter.getItem(menuInfo.position);
                                        messageManager.deleteThread(thread.contact);
                                        // Starts another load whose result reaches the list
                                        // through messageHandler.
                                        reloadMessages();
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }).start();

                            }
                        });
                AlertDialog deleteDialog = builder.create();
                dialogs.add(deleteDialog);
                deleteDialog.show();
                break;
        }
        // The super result is returned even after the delete case has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu is inflated again on every long press, and each one logs an analytics event.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.msg_modify, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
        Analytics.logEvent("Messages_Cell_LongPressed");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Mirrors the registrations made in onCreate, so the manager and notifiers stop calling
        // back.
        unregisterForContextMenu(messageListView);
        messageManager.removeListener(this);
        ContactsManager.unregister(this);
        ChangeNotifier.unregister(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // A completed back press logs and exits but is still passed to super, so the return value
        // comes from the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
        {
            Map<String, String> onClick = new HashMap<String, String>();
            onClick.put("From", "Hardware");
            Analytics.logEvent("Messages_BackButton_Clicked", onClick);
            Logger.log("ihsflurry", "Messages_BackButton_Clicked = " + onClick.toString());
            ActivityExitHelper.exit(this);

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        // The position is saved only when the list has more than 8 rows, the same threshold the
        // handler uses to restore it.
        if (messageListView.getCount() > 8)
        {
            firstVisiblePosition = messageListView.getFirstVisiblePosition();
        }
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // With a cached list, a refresh is posted at once so the old list shows while the new one
        // loads.
        if (messageThreads != null)
        {
            messageHandler.sendEmptyMessage(10);
        }
        reloadMessages();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Any loading dialog is closed on leaving, and a later reload shows it again only while
        // messageThreads is null.
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }
}
