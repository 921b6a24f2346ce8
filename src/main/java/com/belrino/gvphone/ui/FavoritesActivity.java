/*
 * Shows the current account's favorites as a grid in which tapping an entry places a call or opens
 * a conversation, and long-pressing it offers call, message or delete. Rows from the "favorites"
 * table, filtered by account, pass through buildFavoriteList into ContentValues that
 * FavoritesAdapter displays, with an extra trailing cell that opens ContactListActivity to add a
 * favorite. The list is rebuilt in loadData, on every onResume, and whenever updateReceiver gets a
 * favorites, contact or status broadcast. That receiver is created in loadData, registered in
 * onResume and unregistered in onDestroy. Each user action is also logged as an analytics event.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSObservable;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.R;
import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.model.ActivityName;
import com.belrino.gvphone.service.SuffixMatchReceiver;
import com.belrino.gvphone.ui.adapter.FavoritesAdapter;
import com.belrino.gvphone.view.AutoGrayImageView;
import com.belrino.gvphone.view.ColorMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesActivity extends BaseActivity
{
    FavoritesAdapter adapter;
    private AutoGrayImageView addButton;
    String accountId;
    private View emptyView;
    /**
     * Holds the ContentValues entries from the last buildFavoriteList call, including the trailing
     * add cell.
     */
    List favoriteItems = null;
    GridView favoritesGrid;
    /**
     * Cursor from the latest favorites query, closed in onDestroy.
     */
    Cursor favoritesCursor = null;

    /**
     * Reads each row into a ContentValues entry. For example, three rows give four entries: three
     * favorites followed by the nameless add cell. The cursor is positioned explicitly by index on
     * each pass, so the result does not depend on where the cursor started.
     */
    final List buildFavoriteList(Cursor cursor)
    {
        List list;
        list = new ArrayList();
        cursor.moveToFirst();
        int i = 0;
        while (i < cursor.getCount())
        {
            ContentValues contentvalues = new ContentValues();
            cursor.moveToPosition(i);
            int j = cursor.getInt(cursor.getColumnIndex("type"));
            String favoriteId = cursor.getString(cursor.getColumnIndex("_id"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            // "name" holds the raw number or address string, not a display name. The click
            // handlers read it back as the target to dial or message, and a non-null value is what
            // marks a real entry rather than the add cell.
            contentvalues.put("name", number);
            String numberTypeLabel = ContactsHelper.getNumberTypeLabel(this, number);
            // Contact lookup is scoped to accountId; the click handler treats -1 as no matching
            // contact.
            long id = ContactsHelper.findContactId(number, accountId);
            contentvalues.put("contact_id", Long.valueOf(id));
            contentvalues.put("type", Integer.valueOf(j));
            contentvalues.put("fav_id", favoriteId);
            contentvalues.put("num_type", numberTypeLabel);
            list.add(contentvalues);
            i++;
        }

        // Trailing entry without a name serves as the "add favorite" cell
        if (cursor.getCount() != 0)
        {
            ContentValues contentvalues1 = new ContentValues();
            contentvalues1.put("contact_id", Integer.valueOf(-1));
            list.add(contentvalues1);
        }
        return list;
    }

    private void initTitleBar()
    {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_title).setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.Favorites);
    }

    @Override
    protected void findViews()
    {
        addButton = (AutoGrayImageView) findViewById(R.id.iv_init_add);
        addButton.setColorMode(ColorMode.Color);
        favoritesGrid = (GridView) findViewById(R.id.gv_favorites);
        emptyView = findViewById(R.id.rl_nofavorites);
        // The grid swaps to rl_nofavorites whenever the adapter has no items, which is exactly
        // when buildFavoriteList returned an empty list.
        favoritesGrid.setEmptyView(emptyView);
        initTitleBar();
    }

    private BroadcastReceiver updateReceiver;

    @Override
    protected void setLayout()
    {
        setContentView(R.layout.favorites);
    }

    @Override
    protected void loadData()
    {
        // Selects only rows whose account_id equals the value AccountUtils derives from the stored
        // accountId.
        favoritesCursor = StatusConstants.dbHelper.query("favorites",
                null, "account_id=?", new String[]{
                        String.valueOf(AccountUtils.getAccountId(accountId, 1))
                }, null, null, null);

        favoriteItems = buildFavoriteList(favoritesCursor);
        adapter = new FavoritesAdapter(this, favoriteItems);
        favoritesGrid.setAdapter(adapter);
        favoritesGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView adapterview, View view, int i, long l)
            {
                ContentValues contentvalues = (ContentValues) adapter.getItem(i);
                String s = contentvalues.getAsString("name");
                // A null name identifies the trailing add cell, so that branch opens the contact
                // picker instead.
                if (s != null)
                {
                    Map map = new HashMap();
                    int j = contentvalues.getAsInteger("type");
                    // Type 1 places a call and type 2 opens a conversation; any other type does
                    // nothing except log the event with an empty map.
                    if (j == 1)
                    {
                        map.put("Action", "Call");
                        CallLauncher.instance.callNumber(s);
                        CallLauncher.instance.launchCall(FavoritesActivity.this, "Favorites");
                    }
                    else if (j == 2)
                    {
                        map.put("Action", "Message");
                        long l1 = ContactsHelper.findContactId(s, accountId);
                        String s1 = null;
                        // The display name is looked up only when a contact was found, so an
                        // unmatched number is passed with a null name.
                        if (l1 != -1L)
                        {
                            s1 = ContactsHelper.getDisplayNameById(Long.valueOf(l1));
                        }

                        MessageUtils.startConversation(FavoritesActivity.this, s, s1, "Favorites", accountId);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    HSAnalytics.sharedAnalytics().logEvent("Favorites_Buddy_Clicked", map);
                    HSLog.d("ihsflurry", "Favorites_Buddy_Clicked = " + map.toString());
                }
                else
                {
                    HSAnalytics.sharedAnalytics().logEvent("Favorites_AddButton_Clicked");
                    HSLog.d("ihsflurry", "Favorites_AddButton_Clicked = ");
                    Intent intent = new Intent(FavoritesActivity.this, ContactListActivity.class);
                    intent.putExtra("isAddFavorites", true);
                    Bundle bundle = new Bundle();
                    bundle.putString("init_add", "init_add");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // Built here but registered only in onResume, so it receives nothing until the activity is
        // resumed.
        updateReceiver = new SuffixMatchReceiver()
        {
            @Override
            protected String getRequiredSuffix()
            {
                // Supplies this class's simple name as the suffix that the base receiver works
                // with.
                return FavoritesActivity.class.getSimpleName();
            }

            @Override
            protected void onMatchedReceive(Context context, Intent intent)
            {
                favoritesCursor = StatusConstants.dbHelper.query("favorites",
                        null, "account_id=?", new String[]{
                                String.valueOf(AccountUtils.getAccountId(accountId, 1))
                        }, null, null, null);

                favoriteItems = buildFavoriteList(favoritesCursor);
                // Refreshes the existing adapter in place instead of replacing it, so the grid
                // keeps its click listeners.
                adapter.setFavorites(favoriteItems);
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void bindListeners()
    {
        addButton.setOnClickListener(this);
        favoritesGrid.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
            {
                HSAnalytics.sharedAnalytics().logEvent("Favorites_Contact_LongPressed");
                HSLog.d("ihsflurry", "Favorites_Contact_LongPressed = ");
                // When the list is non-empty, the last position is the add cell. Returning false
                // there leaves the long press unconsumed and shows no menu.
                if (i != favoritesGrid.getCount() - 1)
                {
                    ContentValues contentvalues = (ContentValues) adapter.getItem(i);
                    String s = contentvalues.getAsString("fav_id");
                    String s1 = contentvalues.getAsString("name");
                    int j = contentvalues.getAsInteger("type");
                    AlertDialog.Builder alertdialog_builder = new AlertDialog.Builder(FavoritesActivity.this);
                    // The array order fixes the switch cases below: 0 calls, 1 opens a
                    // conversation, 2 deletes.
                    String as[] = new String[3];
                    as[0] = getString(R.string.favorites_menu_item_1);
                    as[1] = getString(R.string.favorites_menu_item_2);
                    as[2] = getString(R.string.favorites_menu_item_3);
                    alertdialog_builder.setItems(as, new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int k)
                        {
                            switch (k)
                            {
                                case 0:
                                    HSAnalytics.sharedAnalytics().logEvent("Favorites_ContactMenuCallButton_Clicked");
                                    HSLog.d("ihsflurry", "Favorites_ContactMenuCallButton_Clicked = ");
                                    // Uses the stored "name" value, which is the number itself, as
                                    // the call target.
                                    CallLauncher.instance.callNumber(s1);
                                    CallLauncher.instance.launchCall(FavoritesActivity.this, "Favorites");
                                    dialoginterface.dismiss();
                                    return;

                                case 1:
                                    HSAnalytics.sharedAnalytics().logEvent("Favorites_ContactMenuMessageButton_Clicked");
                                    HSLog.d("ihsflurry", "Favorites_ContactMenuMessageButton_Clicked = ");
                                    // Unlike the tap path, this passes whatever findContactId
                                    // returns straight to getDisplayNameById.
                                    Long long1 = Long.valueOf(
                                            ContactsHelper.findContactId(s1, accountId));
                                    MessageUtils.startConversation(FavoritesActivity.this, s1,
                                            ContactsHelper.getDisplayNameById(long1),
                                            "Favorites", accountId);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    dialoginterface.dismiss();
                                    return;

                                case 2:
                                    // Dismisses the dialog before logging and deleting.
                                    dialoginterface.dismiss();
                                    HSAnalytics.sharedAnalytics().logEvent("Favorites_ContactMenuDeleteButton_Clicked");
                                    HSLog.d("ihsflurry", "Favorites_ContactMenuDeleteButton_Clicked = ");
                                    Map map = new HashMap();
                                    if (j == 1)
                                        map.put("FavoriteType", "Message");
                                    else
                                        map.put("FavoriteType", "VoiceCall");
                                    // A value containing "@" is logged with agent type Gtalk, and
                                    // anything else with agent type Number.
                                    if (s1.contains("@"))
                                        map.put("AgentType", "Gtalk");
                                    else
                                        map.put("AgentType", "Number");
                                    HSAnalytics.sharedAnalytics().logEvent("Favorites_Deleted", map);
                                    HSLog.d("ihsflurry", "Favorites_Deleted = " + map.toString());
                                    // Deletes by the row's _id. The Intent carries the
                                    // updatefavorites action that updateReceiver is registered
                                    // for, which is how the grid gets rebuilt after the row goes.
                                    StatusConstants.dbHelper.delete("favorites", (new StringBuilder()).append("_id=").append(s).toString(), (String[]) null, (new Intent()).setAction("com.belrino.gvphone.updatefavorites"));
                                    return;
                            }
                        }
                    });
                    AlertDialog alertdialog = alertdialog_builder.create();
                    // Tracked in the inherited dialogs list, so the base activity can reach the
                    // shown dialog.
                    dialogs.add(alertdialog);
                    alertdialog.show();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        // Created for every click but used only by the add button branch.
        Intent intent = new Intent(this, ContactListActivity.class);
        switch (view.getId())
        {
            case R.id.iv_back:
                Map map = new HashMap();
                map.put("From", "UI");
                HSAnalytics.sharedAnalytics().logEvent("Favorites_BackButton_Clicked", map);
                HSLog.d("ihsflurry", "Favorites_BackButton_Clicked" + map.toString());
                finish();
                // The fade transition is applied after finish so the exit animates.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
            case R.id.iv_init_add:
                HSAnalytics.sharedAnalytics().logEvent("Favorites_AddButton_Clicked");
                HSLog.d("ihsflurry", "Favorites_AddButton_Clicked = ");
                // Puts the same extras as the grid's add cell, so both entry points open
                // ContactListActivity in add-favorite mode.
                intent.putExtra("isAddFavorites", true);
                Bundle bundle = new Bundle();
                bundle.putString("init_add", "init_add");
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
        }

    }

    @Override
    public void onCreate(Bundle bundle)
    {
        if (MyApplication.activities != null)
            MyApplication.activities.add(this);
        // accountId is read from the "avatar" preference before super.onCreate, so it is already
        // set for anything super.onCreate triggers.
        accountId = (new PrefsStore(this)).getString("avatar");
        super.onCreate(bundle);
        HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(updateReceiver);
        if (MyApplication.activities != null)
            MyApplication.activities.remove(this);
        // Closes the cursor held in the field and clears it, so a second onDestroy cannot close it
        // again.
        if (favoritesCursor != null)
        {
            favoritesCursor.close();
            favoritesCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        // Key code 4 is KeyEvent.KEYCODE_BACK. This only logs the hardware back press;
        // super.onKeyUp still does the actual handling.
        if (i == 4)
        {
            Map map = new HashMap();
            map.put("From", "Hardware");
            HSAnalytics.sharedAnalytics().logEvent("Favorites_BackButton_Clicked", map);
            HSLog.d("ihsflurry", "Favorites_BackButton_Clicked = " + map.toString());
        }
        return super.onKeyUp(i, keyevent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Screen metrics are recomputed when the activity comes back from being stopped.
        CommonUtils.initScreenMetrics();
    }

    @Override
    protected void onResume()
    {
        // Records this screen as the active one in the shared GVoiceSettings state.
        GVoiceSettings.activeCall = ActivityName.FavoritesActivity;
        favoritesCursor = StatusConstants.dbHelper.query("favorites",
                null, "account_id=?", new String[]{
                        String.valueOf(AccountUtils.getAccountId(accountId, 1))
                }, null, null, null);

        // Rebuilding on every resume picks up favorites added in ContactListActivity when the user
        // returns.
        favoriteItems = buildFavoriteList(favoritesCursor);
        adapter.setFavorites(favoriteItems);
        adapter.notifyDataSetChanged();
        // Listens for favorites updates, contact updates and status changes. Each of them triggers
        // the same requery in onMatchedReceive.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.belrino.gvphone.updatefavorites");
        intentfilter.addAction("com.belrino.gvphone.updatecontact");
        intentfilter.addAction("status_change");
        registerReceiver(updateReceiver, intentfilter);
        // super.onResume runs only after the list refresh and receiver registration.
        super.onResume();
    }


}
