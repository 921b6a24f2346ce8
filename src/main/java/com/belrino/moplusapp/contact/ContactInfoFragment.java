package com.belrino.moplusapp.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.MessageSender;
import com.tormerio.contacts.api.IContactBase;

/** One contact: its name and the number it was opened with, and a button calling that number. */
public class ContactInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getActivity());
        final IContactBase contact = getActivity().getIntent().getParcelableExtra("contact");
        final String number = getActivity().getIntent().getStringExtra("number");
        text.setText((contact == null ? "" : contact.getDisplayName()) + (number == null ? "" : "\n" + number));
        text.setPadding(24, 24, 24, 24);
        view.addView(text);
        if (number != null) {
            Button call = new Button(getActivity());
            call.setText(R.string.calllog_menu_item_2);
            call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View button) {
                    new MessageSender(getActivity(), "ContactInfo").call(number, contact);
                }
            });
            view.addView(call);
        }
        return view;
    }

    /** The contact screen uses no keys of its own. */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
