/*
 * A non-cancelable dialog with up to three buttons that reports the action index of the tapped
 * button to a listener, then dismisses itself.
 */
package com.tormerio.session;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;

public class HSPushAlertView extends AlertDialog implements DialogInterface.OnClickListener {
	private HSPushAlertListener mListener;
	private ArrayList btnIDs;
	private ArrayList buttons;
	/**
	 * Button slots in fill order, so the first label goes on the negative button; the labels must
	 * number three or fewer to fit this array.
	 */
	private int[] buttonIdentifiers = {AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_NEUTRAL,AlertDialog.BUTTON_POSITIVE};
	public HSPushAlertView(Context context, String title, String body, int icon, ArrayList buttons, ArrayList btnids,
			HSPushAlertListener listener) {
		super(context);
		HSSessionConstant.bShowAlerted = true;
		mListener = listener;
		setIcon(icon);
		setTitle(title);
		setMessage(body);
		setCancelable(false);
		this.buttons = buttons;
		this.btnIDs = btnids;
		if (this.buttons == null) {
			return;
		}
		for (int i = 0; i < buttons.size(); i++) {
			this.setButton(buttonIdentifiers[i], (CharSequence) buttons.get(i), this);
		}		

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The tag set in show() is the button's list position, which selects its action index from
		// btnIDs. For actions "1,0", Cancel sits on the negative button with tag 0, so the
		// listener gets 1.
		Button btn = this.getButton(which);
		int which_id = (Integer)btn.getTag();
		mListener.onAlertClickListener((Integer)btnIDs.get(which_id));
		dismiss();
	}
	
	  @Override
	    public void show() {
	        // Tags are set after super.show() because AlertDialog creates its buttons only when
	        // the dialog is first shown.
	        super.show();
	        for(int i = 0;i<buttons.size();i++){
	        	this.getButton(buttonIdentifiers[i]).setTag(i);
	        }
	    }
	

}
