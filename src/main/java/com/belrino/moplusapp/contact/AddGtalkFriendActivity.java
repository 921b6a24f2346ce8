/*
 * Shows an incoming chat friend request as a dialog in a window that can appear above the lock
 * screen and wake the display. Each time the activity resumes it reads the requester's name from
 * the "from" intent extra and builds a fresh dialog. The three buttons reject the request, ignore
 * it, or accept it through the contact manager, and each of them finishes the activity, as do a
 * cancel and a tap on the root layout. The single dialog field lets a newer request replace an
 * older one and lets onDestroy close whatever is still showing.
 */
package com.belrino.moplusapp.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.TigerManager;

public class AddGtalkFriendActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The most recently shown request dialog, kept so that a repeat call or onDestroy can dismiss
	 * it.
	 */
	private AlertDialog dialog;

	
	/**
	 * Builds and shows the request dialog for friendName, first dismissing any earlier dialog that
	 * is still on screen.
	 */
	private void showFriendRequest(final String friendName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_gtalk_friend_title));
		builder.setMessage(getResources().getString(R.string.beadd, friendName));

		// The positive slot carries the refuse label and sends a rejection (false) before closing.
		builder.setPositiveButton(R.string.refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TigerManager.getInstance().getContactManager().respondToFriendRequest(friendName, false);

				dialog.dismiss();
				finish();
			}
		});

		// Ignore sends nothing to the contact manager; it only closes the dialog and the activity.
		builder.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		// The negative slot carries the accept label and sends an acceptance (true).
		builder.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TigerManager.getInstance().getContactManager().respondToFriendRequest(friendName, true);

				finish();
			}
		});

		// A back press or outside touch that cancels the dialog also ends the activity, so no
		// empty window is left behind.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		//also cancel the previous alert dialog 
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = builder.create();
		
		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window window = getWindow();
		// These flags let the request show over the keyguard and switch the screen on, so it can
		// be seen straight away.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.add_contacts_dialog);


		super.onCreate(savedInstanceState);
		// A tap on the background layout around the dialog closes the activity.
		findViewById(R.id.rl_dailog_rootview).setOnClickListener(this);

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rl_dailog_rootview) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		// This runs on every resume, so the dialog is rebuilt each time the activity returns to
		// the foreground, and showFriendRequest dismisses the previous one. A missing or empty
		// "from" extra shows nothing.
		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		if (!TextUtils.isEmpty(from)) {
			showFriendRequest(from);
		} 
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
