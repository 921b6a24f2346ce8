package com.belrino.moplusapp.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.contacts.api.IContactBase;

/** One contact: its name and the number it was opened with. */
public class ContactInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        IContactBase contact = getActivity().getIntent().getParcelableExtra("contact");
        String number = getActivity().getIntent().getStringExtra("number");
        view.setText((contact == null ? "" : contact.getDisplayName()) + (number == null ? "" : "\n" + number));
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    /** The contact screen uses no keys of its own. */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
