/*
 * Shows the user's favorite contacts in a grid, with an empty-state view, plus header and add
 * buttons that open FavContactListActivity to pick more. The list is fetched from the contact
 * manager on a background thread at creation, on every resume, and whenever ContactsMonitor or
 * ChangeNotifier report a change. Each fetch writes the static contacts field and then posts its
 * UI updates with runOnUiThread. Tapping a contact opens FavContactInfoActivity, and a long press
 * offers a delete that clears the contact's hidden flag and drops it from the list. The listeners
 * registered in initData are removed in onDestroy.
 */
package com.belrino.moplusapp.favorite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.ContactsMonitor;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.tiger.api.ChangeNotifier;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesActivity extends BaseActivity
        implements
            ContactsMonitor.Listener,
            ChangeNotifier.ChangeListener {

    private AutoGrayImageView addButton;

    /**
     * A header button that also opens the contact picker; the fetch callbacks hide it when the
     * favorites list is empty.
     */
    private AutoGrayImageView statusButton;

    private GridView favoritesGrid;

    /**
     * Registered as the grid's empty view, so the grid shows it whenever the adapter has no items.
     */
    private View emptyView;

    private FavoritesAdapter adapter;

    /**
     * Static, so the last loaded list outlives the activity instance; initViews uses it to pick
     * the empty-state visibility before a new fetch finishes. Each fetch replaces it, and the
     * long-press delete removes entries from it.
     */
    private static List<IContactBase> contacts;

    private void setupHeader() {
        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_public_header_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.Favorites);
    }

    /**
     * The header status button and the empty-state add button both open the picker, tagged with
     * this activity's simple name as "father_activity"; the back button logs and exits. The intent
     * is built first but is started only in the picker branch.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, FavContactListActivity.class);
        int id = v.getId();
        if (id == R.id.iv_public_header_back) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("From", "UI");
            Analytics.logEvent("Favorites_BackButton_Clicked", params);
            Logger.log("eventlog", "Favorites_BackButton_Clicked" + params.toString());
            ActivityExitHelper.exit(this);

        } else if (id == R.id.iv_public_header_status || id == R.id.iv_init_add) {
            Analytics.logEvent("Favorites_Added");
            Logger.log("eventlog", "Favorites_Added = ");
            intent.putExtra("father_activity", FavoritesActivity.class.getSimpleName());
            startActivity(intent);

        }
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews finds the views that setupListeners and initData's
        // background callback then use.
        super.onCreate(savedInstanceState);
        initLayout();
        initViews();
        setupListeners();
        initData();

    }

    protected void initLayout() {
        setContentView(R.layout.favorites);
    }

    protected void initViews() {
        addButton = (AutoGrayImageView) findViewById(R.id.iv_init_add);
        addButton.setColorMode(AutoGrayImageView.ColorMode.Color);
        favoritesGrid = (GridView) findViewById(R.id.gv_favorites);
        emptyView = findViewById(R.id.rl_nofavorites);
        favoritesGrid.setEmptyView(emptyView);
        // This sets the first visibility from the cached static list; once the adapter is set, the
        // grid's empty-view handling takes over.
        if (contacts == null || contacts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        statusButton = (AutoGrayImageView) findViewById(R.id.iv_public_header_status);
        statusButton.setBackgroundResource(R.drawable.monkey_android_contact_invite);
        statusButton.setOnClickListener(this);
        setupGrid();
        setupHeader();
    }

    /**
     * Creates the adapter on the first call and otherwise passes it the current list; a null list
     * is replaced with an empty one, so the adapter never receives null.
     */
    private void setupGrid() {
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        if (adapter == null) {

            adapter = new FavoritesAdapter(this, contacts);
        } else {
            adapter.setContacts(contacts);
        }

        // The adapter and the click listener are set again on each call, including from initData's
        // callback.
        favoritesGrid.setAdapter(adapter);
        favoritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so it matches the list the grid is showing at
                // that moment.
                IContactBase contact = adapter.getItem(position);
                Intent intent = new Intent(FavoritesActivity.this, FavContactInfoActivity.class);
                intent.putExtra("father_activity", FavoritesActivity.class.getSimpleName());
                intent.putExtra("contact", contact);
                startActivity(intent);
                Analytics.logEvent("Favorites_Buddy_Clicked", new HashMap<String, String>());
                Logger.log("Favorites_Buddy_Clicked");
            }
        });
    }

    /**
     * Set in initData and used by every later background reload, so reloadContacts depends on
     * initData having run first.
     */
    private ContactManager contactManager;

    protected void initData() {
        contactManager = TigerManager.getInstance().getContactManager();

        // Registers with both change sources; the callbacks from either one trigger
        // reloadContacts.
        ContactsMonitor.addListener(this);
        ChangeNotifier.addListener((ChangeNotifier.ChangeListener) this);
        // The fetch runs off the UI thread, and only the view updates are posted back to it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                contacts = contactManager.getFavoriteContacts();
               runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(contacts.size() == 0) {
                            statusButton.setVisibility(View.INVISIBLE);
                        }else {
                            statusButton.setVisibility(View.VISIBLE);
                        }
                        // Unlike reloadContacts, this path calls setupGrid, which rebinds the grid
                        // to the adapter with the newly fetched list.
                        setupGrid();
                    }
                });
              
            }
        }).start();

    }

    protected void setupListeners() {
        addButton.setOnClickListener(this);
        // A long press opens a single-item menu whose only entry deletes the pressed contact.
        favoritesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Analytics.logEvent("Favorites_Contact_LongPressed");
                Logger.log("eventlog", "Favorites_Contact_LongPressed = ");
                final IContactBase contact = adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
                builder.setItems(new String[] {getString(R.string.delete)},
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Analytics.logEvent("Favorites_Deleted");
                                Logger.log("eventlog", "Favorites_Deleted = ");
                                // The contact is flagged and removed from the shared list, and the
                                // grid is then refreshed from that same list.
                                contact.setHidden(false);
                                contacts.remove(contact);
                                adapter.notifyDataSetChanged();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                dialogs.add(builder.create());
                alertDialog.show();
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the monitors from calling into this activity after it is destroyed.
        ContactsMonitor.removeListener(this);
        ChangeNotifier.removeListener(this);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any back key-up, tracked or not, is logged and exits, and the event is still passed on
        // to super.onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("From", "Hardware");
            Analytics.logEvent("Favorites_BackButton_Clicked", params);
            Logger.log("eventlog", "Favorites_BackButton_Clicked = " + params.toString());
            ActivityExitHelper.exit(this);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Reloading on each resume picks up favorites added in the picker after returning from it;
        // on first launch this runs alongside initData's fetch.
        reloadContacts();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Does the same fetch as initData but only pushes the list into an existing adapter without
     * rebinding the grid; while the adapter is null, only the status button changes.
     */
    private void reloadContacts() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                contacts = contactManager.getFavoriteContacts();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(contacts.size() == 0) {
                            statusButton.setVisibility(View.INVISIBLE);
                        }else {
                            statusButton.setVisibility(View.VISIBLE);
                        }
                        if (adapter != null) {
                            adapter.setContacts(contacts);

                        }
                    }
                });

            }
        }).start();
    }

    @Override
    public void onContactsChanged(Set<String> keys) {
        reloadContacts();
    }

    @Override
    public void onContactsChanged(List<String> keys) {
        reloadContacts();
    }

}
