/*
 * Shows a friend-request prompt for the invitee named in the launching intent's "from" extra, and
 * turns the user's choice into a reply. onCreate loads the stored "avatar" preference and sets
 * window flags so the prompt can appear over the lock screen. onResume then builds the dialog,
 * whose three buttons each hand off to a small static listener that holds the activity. Refuse and
 * accept answer the invitation through ChatContact, and accept also saves the invitee as a
 * contact. Each of the three buttons, or a tap on the root view, ends the activity.
 */
package com.belrino.gvphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.chatlib.ChatContact;
import com.tormerio.session.HSObservable;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.GmailContactStore;

public class AddGtalkFriendActivity extends Activity implements View.OnClickListener{
	private AlertDialog requestDialog;
	/**
	 * Stored "avatar" preference, read in onCreate and handed to the contact store when a request
	 * is accepted.
	 */
	String avatarUrl;
	private PrefsStore accountPrefs;

	/**
	 * Builds the prompt from the beadd format string with the invitee filled in. The refuse,
	 * ignore and accept actions sit in the positive, neutral and negative slots respectively.
	 */
	private void showRequestDialog(String title, final String invitee, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(String.format(getResources().getString(R.string.beadd), invitee));
		
		builder.setPositiveButton(R.string.refuse, new RefuseListener(this, invitee));

		builder.setNeutralButton(R.string.ignore, new IgnoreListener(this));

		builder.setNegativeButton(R.string.accept, new AcceptListener(this, invitee));
		requestDialog = builder.create();
		builder.show();
		builder.setOnCancelListener(new CancelListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the dialog's root view closes the whole activity; other views do nothing.
		case R.id.rl_dailog_rootview:
			finish();
			break;

		default:
			break;
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		accountPrefs = new PrefsStore(this);
		avatarUrl = accountPrefs.getString("avatar");
		Window win = getWindow();
		// These flags let the request appear over the keyguard and wake the screen when it arrives
		// while the device is locked.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The content view is set here so that the root-view lookup below finds the view instead
		// of returning null.
		setContentView(R.layout.add_contacts_dialog);
		super.onCreate(savedInstanceState);
		HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
		findViewById(R.id.rl_dailog_rootview).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestDialog != null) {
			requestDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		String from = getIntent().getStringExtra("from");
		// Runs on every resume, so the prompt is built again whenever the activity returns to the
		// front while its intent still carries an invitee; an absent or empty extra shows nothing.
		if (!TextUtils.isEmpty(from)) {
			showRequestDialog("Friend Request", from, this);
		}
		super.onResume();
	}
	

	/**
	 * Refuse answers the invitation with false, closes the dialog and ends the activity.
	 */
	private static class RefuseListener implements DialogInterface.OnClickListener {

		final AddGtalkFriendActivity activity;
		private final String invitee;

		public void onClick(DialogInterface dialog, int id)
		{
			ChatContact.dealBeingInvited(invitee, false);
			dialog.dismiss();
			activity.finish();
		}

		RefuseListener(AddGtalkFriendActivity activity, String invitee)
		{
			this.activity = activity;
			this.invitee = invitee;
		}
	}

	/**
	 * Ignore sends no reply through ChatContact; it only closes the dialog and the activity.
	 */
	private static class IgnoreListener implements DialogInterface.OnClickListener {

		final AddGtalkFriendActivity activity;

		public void onClick(DialogInterface dialog, int id)
		{
			dialog.dismiss();
			activity.finish();
		}

		IgnoreListener(AddGtalkFriendActivity activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Accept answers with true, then stores the invitee through GmailContactStore with a null
	 * second field, 0, and the activity's avatarUrl before finishing.
	 */
	private static class AcceptListener implements DialogInterface.OnClickListener {

		final AddGtalkFriendActivity activity;
		private final String invitee;

		public void onClick(DialogInterface dialog, int id)
		{
			ChatContact.dealBeingInvited(invitee, true);
			GmailContactStore.saveContact(invitee, null, 0, activity.avatarUrl);
			activity.finish();
		}

		AcceptListener(AddGtalkFriendActivity activity, String invitee)
		{
			this.activity = activity;
			this.invitee = invitee;
		}
	}

	/**
	 * Finishes the activity from an onCancel callback.
	 */
	private static class CancelListener implements DialogInterface.OnCancelListener {

		final AddGtalkFriendActivity activity;

		public void onCancel(DialogInterface dialog)
		{
			activity.finish();
		}

		CancelListener(AddGtalkFriendActivity activity)
		{
			this.activity = activity;
		}
	}
}
