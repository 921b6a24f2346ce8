package com.belrino.moplusapp.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrino.moplusapp.call.CallContactInfoActivity;
import com.belrino.moplusapp.call.CallContactListActivity;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.tormerio.contacts.provider.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts by number; typing filters them. A pick goes back to a screen that asked for one, else opens the contact (during a call, its in-call screen). */
public class ContactListFragment extends ListFragment {

    private final List<HSContactContent> numbers = new ArrayList<HSContactContent>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setTextFilterEnabled(true);
        new AsyncTask<Void, Void, List<HSContactContent>>() {
            @Override
            protected List<HSContactContent> doInBackground(Void... nothing) {
                return ContactsProvider.getInstance().getContactContents(0);
            }

            @Override
            protected void onPostExecute(List<HSContactContent> result) {
                if (getActivity() == null) {
                    return;
                }
                numbers.addAll(result);
                List<String> rows = new ArrayList<String>();
                for (HSContactContent number : result) {
                    rows.add(number.getLabel() + "\n" + number.getValue());
                }
                setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        String row = (String) list.getItemAtPosition(position);
        String number = row.substring(row.indexOf('\n') + 1);
        IContactBase contact = TigerManager.getInstance().getContactManager().findContact(number, ContactManager.ContactLookupMode.BY_NUMBER);
        Activity activity = getActivity();
        if (activity.getCallingActivity() != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("number", number).putExtra("contact", contact));
            activity.finish();
        } else {
            startActivity(new Intent(activity, activity instanceof CallContactListActivity ? CallContactInfoActivity.class
                    : ContactInfoActivity.class).putExtra("contact", contact).putExtra("number", number));
        }
    }

    /** Back clears the filter typed into the list. */
    public void handleBack() {
        getListView().clearTextFilter();
    }
}
