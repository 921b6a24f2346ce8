/*
 * Lists the device's contacts so the user can pick one whose number goes back to
 * CallingRateActivity. ContactLoadTask fetches the contacts in the background and stores the full
 * list in allContacts. The adapter then shows them. The search field's watcher filters that stored
 * list by display name into the adapter. Tapping a row, or the back icon, starts
 * CallingRateActivity and finishes this screen; only the row passes a "number" extra.
 */
package com.belrino.moplusapp.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.api.model.PhoneContact;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.api.ContactLookupMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallingRateSelectActivity extends BaseActivity {

    private ListView contactList;
    private EditText searchInput;
    private ImageView searchBackground;
    private View clearButton;
    private List<PhoneContact> allContacts;
    private ContactListAdapter contactAdapter;
    private InputMethodManager inputMethodManager;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_rate_select);
        // initViews must run before the adapter is attached, because it assigns contactList.
        initViews();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        contactAdapter = new ContactListAdapter(this);
        contactList.setAdapter(contactAdapter);

        loadContacts();
    }

    private void loadContacts(){
        // Each call starts a new background load. onNewIntent uses this to refresh the list.
        new ContactLoadTask().execute(ContactLookupMode.BY_NUMBER);
    }

    private class ContactLoadTask extends AsyncTask<ContactLookupMode, Integer, List<PhoneContact>> {

        @Override
        protected List<PhoneContact> doInBackground(ContactLookupMode... voids) {
            return queryContacts(voids);
        }

        @Override
        protected void onPostExecute(List<PhoneContact> result) {
            showContacts(result);
        }

        /**
         * Loads the contacts, looked up by number.
         */
        protected List<PhoneContact> queryContacts(ContactLookupMode... modes) {
            // The contacts are always requested by number, whatever modes are passed in.
            List<PhoneContact> resultList = TigerManager.getInstance().getContactManager().getContacts(ContactLookupMode.BY_NUMBER);
            return resultList;
        }

        protected void showContacts(final List<PhoneContact> result) {
            Logger.debug("onPostExecute(), result list = " + result);
            // save whole contacts
            allContacts = result;

            // Fills the list, then hides the keyboard the search field may have opened.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactAdapter.setContacts(result);
                    contactAdapter.notifyDataSetChanged();
                    inputMethodManager
                            .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            });
        }
    }

    protected void initViews() {
        searchBackground = (ImageView) findViewById(R.id.iv_search_bg);
        clearButton = findViewById(R.id.iv_gmail_account_delete);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(this);
        findViewById(R.id.iv_back_contact).setOnClickListener(this);

        contactList = (ListView) findViewById(R.id.lv_invite_list);
        contactList.setCacheColorHint(Color.rgb(255, 255, 255));
        contactList.setDividerHeight(0);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent backIntent = new Intent(CallingRateSelectActivity.this, CallingRateActivity.class);
                // The tapped contact's number goes back as the "number" extra. CallingRateActivity
                // puts it into its field, which triggers its rate lookup.
                backIntent.putExtra("number", contactAdapter.getItem(position).getNumber());
                startActivity(backIntent);
                finish();
            }

        });
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state takes focus off the search field and closes the
                // keyboard, so the list has the whole screen.
                if (searchInput.hasFocus()) {
                    searchInput.clearFocus();
                    searchInput.setCursorVisible(false);
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(),
                            0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
            }

        });

        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.clearFocus();
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchBackground.setBackgroundResource(R.drawable.monkey_android_newmessage_to_click);
                } else {
                    searchBackground.setBackgroundResource(R.drawable.monkey_android_newmessage_to);
                }
            }

        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until the first load finishes there is nothing to filter, so typing before then
                // leaves the list unchanged.
                if (allContacts == null) {
                    return;
                }

                if (TextUtils.isEmpty(s)) {
                    // reset adapter data-set.
                    contactAdapter.setContacts(allContacts);
                    contactAdapter.notifyDataSetChanged();
                    clearButton.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Both sides are lowercased with the English locale, so the match ignores case.
                // For example, "ann" matches "Joanne". Contacts without a display name never match
                // a non-empty query.
                String currentKey = s.toString().toLowerCase(Locale.ENGLISH);
                List<PhoneContact> result = new ArrayList<PhoneContact>();
                for (PhoneContact entity : allContacts) {
                    String key = entity.getContact().getDisplayName();
                    if (key != null && key.toLowerCase(Locale.ENGLISH).contains(currentKey)) {
                        result.add(entity);
                    }
                }
                contactAdapter.setContacts(result);
                contactAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_gmail_account_delete) {
            // Clearing the text runs the watcher, which restores the full list.
            searchInput.setText("");
            clearButton.setVisibility(View.INVISIBLE);
        } else if (id == R.id.iv_back_contact) {
            // Returns to the rate screen without a "number" extra, so it keeps whatever number it
            // already had.
            Intent intent = new Intent(this, CallingRateActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying extras replace the stored intent and reload the contact list.
        if (intent.getExtras() != null) {
            setIntent(intent);
            loadContacts();
        }
    }
}
