/*
 * Responds to a tap in the contact list by finding the tapped contact's related id and
 * all_contacts id. It then either offers to delete a still-pending contact or opens
 * ContactInfoActivity for it. GVoiceSettings.contactCount decides which adapter and columns are
 * read and which analytics label is logged. relatedId stays on the listener so
 * ContactDeleteConfirmListener can read it once the dialog's OK button is pressed.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.data.StatusConstants;

import java.util.HashMap;
import java.util.Map;

class ContactListItemClickListener implements AdapterView.OnItemClickListener{

    final ContactListActivity activity;
	/**
	 * Set on every click and read later by the delete-confirm listener through its owner
	 * reference.
	 */
	String relatedId;
	/**
	 * Starts at -1 and is only overwritten when a row is found, so a failed lookup in the
	 * contactCount 1 branch keeps the previous click's value.
	 */
	private long contactId;

	ContactListItemClickListener(ContactListActivity activity) {
		this.activity = activity;
		contactId = -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// statistical
		Bundle extras = new Bundle();
		String init_add = extras.getString("init_add");
		if (init_add == null || !init_add.equals("init_add")) {
			Map<String, String> data = new HashMap<String, String>();
			// contactCount 0 is logged as AllContact, 1 as GtalkContact, and any other value as
			// PhoneContact.
			if(GVoiceSettings.contactCount == 0){
				data.put("ContactType", "AllContact");
			}else if(GVoiceSettings.contactCount == 1){
				data.put("ContactType", "GtalkContact");
			}else{
				data.put("ContactType", "PhoneContact");
			}
			HSAnalytics.sharedAnalytics().logEvent("Contacts_Cell_Clicked",data);
			HSLog.d("ihsflurry","Contacts_Cell_Clicked = "+data.toString());
		}
		
		// With contactCount 1 the rows come from presenceAdapter, whose _id is the related id; the
		// all_contacts row with that related_id and contact_type 3 supplies contactId.
		if (GVoiceSettings.contactCount == 1) {
			Cursor cc = (Cursor) activity.presenceAdapter.getItem(position);
			relatedId = cc.getString(cc.getColumnIndex("_id"));
			String where = "related_id= " + relatedId + " and contact_type=3";
			Cursor c = StatusConstants.dbHelper.query("all_contacts", new String[]{"_id"},
					where, null, null, null, null);
			if (c.moveToFirst()) {
				contactId = c.getLong(0);
			}
			c.close();
		} else {
			Cursor cc = (Cursor) activity.contactsAdapter.getItem(position);
			contactId = cc.getLong(cc.getColumnIndex("_id"));
			relatedId = cc.getString(cc.getColumnIndex("related_id"));
		}

		activity.emptyText.setVisibility(View.INVISIBLE);
		activity.searchActive = false;

		// A pending flag of 1 shows the delete prompt instead of opening details; its Cancel
		// button only dismisses, and its OK button runs ContactDeleteConfirmListener.
		if (GmailContactStore.getPendingFlag(relatedId) == 1) {
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			ad.setMessage(R.string.delete_pending_msg)
					.setPositiveButton(R.string.Cancel,
							new ContactDeleteDismissListener(this))
					.setNegativeButton(R.string.ok,
							new ContactDeleteConfirmListener(this));
			final AlertDialog dialog = ad.create();
			activity.dialogs.add(ad.create());
			dialog.show();
		} else {
			Intent intent = new Intent(activity, ContactInfoActivity.class);
			intent.putExtra("contact_id", contactId);
			intent.putExtra("related_id", relatedId);
			Bundle data = activity.getIntent().getExtras();
			// The launching intent's whole extras bundle is copied into the new intent when any of
			// the sms, init_add, invite_gtalk or isFromCalling keys holds its own name as its
			// value, so other keys are passed along too.
			if (data != null) {
				String sMsg = data.getString("sms");
				String content = data.getString("content");
				if (null != sMsg && sMsg.equals("sms")) {
					if(null != content){
						data.putString("content", content);
					}
					data.putString("sms", "sms");
					intent.putExtras(data);
				}

				String init_Add = data.getString("init_add");
				if (null != init_Add && init_Add.equals("init_add")) {
					data.putString("init_add", "init_add");
					intent.putExtras(data);
				}

				String invite_gtalk = data.getString("invite_gtalk");
				if (null != invite_gtalk && invite_gtalk.equals("invite_gtalk")) {
					data.putString("invite_gtalk", "invite_gtalk");
					intent.putExtras(data);
				}

				String isFromCalling = data.getString("isFromCalling");
				if (null != isFromCalling && isFromCalling.equals("isFromCalling")) {
					data.putString("isFromCalling", "isFromCalling");
					intent.putExtras(data);
				}
			}

			// Hides the soft keyboard before leaving if the search field has focus.
			if (activity.searchText.hasFocus()) {
				activity.searchText.setCursorVisible(false);
				activity.inputMethodManager.hideSoftInputFromWindow(
						activity.searchText.getWindowToken(), 0);
			}

			activity.startActivity(intent);
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

}
