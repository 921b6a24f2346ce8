/*
 * Turns a parsed push bundle into an in-app dialog. It reads the title, body and action list,
 * builds parallel lists of button labels and action indices, and shows an HSPushAlertView when at
 * least one button exists. The listener is handed to the view, which calls it with the action
 * index of the tapped button.
 */
package com.tormerio.session;

import android.content.Context;
import android.os.Bundle;

import com.tormerio.util.HSLog;

import java.util.ArrayList;

public class HSPushAlert {
	private HSPushAlertView mView;
	public void showAlert(Context context,Bundle data,HSPushAlertListener listener){
		HSLog.d("ihssession", "hspushalert showalert function entranced");
		final String title = data.getString(HSSessionConstant.MsgTitle);
		final String body = data.getString(HSSessionConstant.MsgBody);
		
		// With neither a title nor a body there is nothing to show, so no dialog is created.
		if(title == null && body == null){
			return;
		}
		
		ArrayList<String> buttons =new ArrayList<String>();
		ArrayList<Integer> btnIds= new ArrayList<Integer>();
		
		int count = 0;
		try{
			String actions = data.getString(HSSessionConstant.Actions);
			String[] arr = actions.split(",");
			for (String s: arr) {
				// At most three actions are used, matching the view's three button slots; for
				// "0,1,2,7" the 7 is skipped.
				if(count >= 3){
					break;
				}else{
					count ++;
				}
				int index= Integer.valueOf(s);
				// btnIds holds each raw action index at the same position as its label in buttons,
				// which is how a click is mapped back to an action.
				btnIds.add(index);
				HSLog.d("ihssession", "action type is " + s);
				HSPushActionType enumtype = HSPushActionType.values()[index];
				HSLog.d("ihssession", "action type is(enum) " + enumtype);

				switch (enumtype) {
				case ActionOK:
					buttons.add(data.getString(HSSessionConstant.ActionOK));
					break;
				case ActionCancel:
					buttons.add(data.getString(HSSessionConstant.ActionCancel));
					break;
				case ActionURL:
					buttons.add(data.getString(HSSessionConstant.ActionURL));
					break;
				case ActionRate:
					buttons.add(data.getString(HSSessionConstant.ActionRate));
					break;
				case ActionNotRate:
					buttons.add(data.getString(HSSessionConstant.ActionNotRate));
					break;
				case ActionDownload:
					buttons.add(data.getString(HSSessionConstant.ActionDownload));
					break;
				case ActionMailTo:
					buttons.add(data.getString(HSSessionConstant.ActionMailTo));
					break;
				case ActionOpen:
					buttons.add(data.getString(HSSessionConstant.ActionOpen));
					break;

				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// An empty or unparseable action list leaves buttons empty, and no dialog appears.
		if(buttons.size()>=1){
			int icon = data.getInt(HSSessionConstant.IconName);
			HSLog.d("ihssession", "show the hspushalertview now");
			mView = new HSPushAlertView(context, title, body, icon, buttons,btnIds, listener);
			mView.show();
		}
	}
}
