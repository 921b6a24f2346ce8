package com.belrino.moplusapp.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.favorite.FavContactListActivity;
import com.belrino.moplusapp.message.ChatContactInfoActivity;
import com.belrino.moplusapp.message.MsgContactListActivity;
import com.belrino.moplusapp.view.ItemsAdapter;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.contacts.api.IContactBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's contacts and the Talk friends, those using MoPlus marked; the search keeps those whose name, number or
 * address holds the text. A pick opens the contact in the host's info screen; in the favourites' list it becomes a favourite.
 */
public class ContactListFragment extends Fragment {

    private final List<IContactBase> contacts = new ArrayList<IContactBase>();
    private final List<IContactBase> shown = new ArrayList<IContactBase>();
    private final Handler handler = new Handler();
    private ContactManager contactManager;
    private EditText search;
    private ItemsAdapter<IContactBase> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contactManager = TigerManager.getInstance().getContactManager();
        View view = inflater.inflate(R.layout.contact_list, container, false);
        search = (EditText) view.findViewById(R.id.et_search);
        ListView list = (ListView) view.findViewById(R.id.lv_contact_list);
        list.setEmptyView(view.findViewById(R.id.rl_noContact));
        adapter = new ItemsAdapter<IContactBase>(getActivity(), R.layout.contacts_item, shown) {
            protected void show(View row, int position) {
                IContactBase contact = getItem(position);
                List<String> addresses = contactManager.numbersOf(contact);
                ((TextView) row.findViewById(R.id.tv_contact_name)).setText(contact.getDisplayName());
                ((TextView) row.findViewById(R.id.tv_contact_define)).setText(addresses.isEmpty() ? "" : addresses.get(0));
                ImageView mark = (ImageView) row.findViewById(R.id.iv_show_sta);
                mark.setImageResource(R.drawable.ic_launcher);
                mark.setVisibility(contact.isAppUser() ? View.VISIBLE : View.GONE);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                pick(shown.get(position));
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        view.findViewById(R.id.iv_input_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                handleBack();
            }
        });
        view.findViewById(R.id.iv_back_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                ActivityExitHelper.exit(getActivity());
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IContactBase> all = contactManager.getAllContacts();
                handler.post(new Runnable() {
                    public void run() {
                        contacts.addAll(all);
                        filter();
                    }
                });
            }
        }).start();
        return view;
    }

    private void filter() {
        String text = search.getText().toString().trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (IContactBase contact : contacts) {
            String name = contact.getDisplayName() == null ? "" : contact.getDisplayName();
            if (name.toLowerCase(Locale.getDefault()).contains(text) || contactManager.numbersOf(contact).toString().contains(text)) {
                shown.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void pick(IContactBase contact) {
        Activity activity = getActivity();
        if (activity instanceof FavContactListActivity) {
            contact.setHidden(true);
            activity.finish();
            return;
        }
        Intent info = new Intent(activity.getIntent()).putExtra("contact", contact);
        info.setClassName(activity, activity instanceof MsgContactListActivity ? ChatContactInfoActivity.class.getName()
                : activity.getClass().getName().replace("List", "Info"));
        startActivity(info);
    }

    /** Back clears the search first. */
    public void handleBack() {
        search.setText("");
    }
}
