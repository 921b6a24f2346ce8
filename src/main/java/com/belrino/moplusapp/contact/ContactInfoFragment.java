package com.belrino.moplusapp.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.contacts.DummyContact;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One contact: its numbers and addresses, those of MoPlus accounts marked; call or message the chosen one, or star the
 * contact as a favourite. Picking a recipient for a new message hands the chosen number back to that screen.
 */
public class ContactInfoFragment extends Fragment implements View.OnClickListener {

    private final List<String> addresses = new ArrayList<String>();
    private Set<String> users = new HashSet<String>();
    private IContactBase contact;
    private String number;
    private ArrayAdapter<String> adapter;
    private ImageView star;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_info, container, false);
        Intent intent = getActivity().getIntent();
        contact = intent.getParcelableExtra("contact");
        number = intent.getStringExtra("number");
        if (contact == null) {
            contact = new DummyContact(number, true);
        }
        if (contact instanceof IPhoneContact) {
            for (IPhoneContact.HSContactContent content : ((IPhoneContact) contact).getPhoneNumbers()) {
                addresses.add(content.getValue());
            }
            for (IPhoneContact.HSContactContent content : ((IPhoneContact) contact).getEmails()) {
                addresses.add(content.getValue());
            }
        } else {
            addresses.addAll(TigerManager.getInstance().getContactManager().numbersOf(contact));
        }
        if (number == null && !addresses.isEmpty()) {
            number = addresses.get(0);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(contact.getDisplayName());
        view.findViewById(R.id.gtalk_invite).setVisibility(View.GONE);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.contact_info_item, R.id.tv_contact_item_number, addresses) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                row = super.getView(position, row, parent);
                boolean user = users.contains(addresses.get(position));
                ((TextView) row.findViewById(R.id.tv_contact_item_type)).setText(user ? getString(R.string.message_type_mo) : "");
                ImageView mark = (ImageView) row.findViewById(R.id.iv_info_status);
                mark.setImageResource(R.drawable.ic_launcher);
                mark.setVisibility(user ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.lv_contactinfo_number);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                number = addresses.get(position);
                if (isPickingRecipient()) {
                    onClick(getView().findViewById(R.id.iv_contact_message));
                }
            }
        });
        star = (ImageView) view.findViewById(R.id.iv_contact_favorites);
        showStar();
        for (int id : new int[]{R.id.iv_back, R.id.iv_contact_call, R.id.iv_contact_message, R.id.iv_contact_favorites}) {
            view.findViewById(id).setOnClickListener(this);
        }
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Set<String> found = TigerManager.getInstance().getContactManager().findUsers(addresses);
                handler.post(new Runnable() {
                    public void run() {
                        users = found;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
        return view;
    }

    private boolean isPickingRecipient() {
        return "sms".equals(getActivity().getIntent().getStringExtra("sms"));
    }

    private void showStar() {
        star.setImageResource(contact.isHidden() ? R.drawable.monkey_android_favorites_star : R.drawable.monkey_android_main_btn_star_disable);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        CallManager.CallType route = users.contains(number) ? CallManager.CallType.SIP_TO_SIP : CallManager.CallType.SIP_TO_NUMBER;
        if (id == R.id.iv_back) {
            ActivityExitHelper.exit(getActivity());
        } else if (id == R.id.iv_contact_favorites) {
            contact.setHidden(!contact.isHidden());
            showStar();
        } else if (number == null) {
            return;
        } else if (id == R.id.iv_contact_call) {
            new MessageSender(getActivity(), "Contacts").call(number, contact);
        } else if (isPickingRecipient()) {
            startActivity(new Intent(getActivity(), SendMessageActivity.class).putExtra("remote_number", number)
                    .putExtra("route_type", route).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            getActivity().finish();
        } else {
            new MessageSender(getActivity(), "Contacts").sendMessage(number, route, contact);
        }
    }

    /** The contact screen uses no keys of its own. */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
