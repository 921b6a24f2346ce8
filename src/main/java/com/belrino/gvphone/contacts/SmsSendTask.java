/*
 * Sends one SMS and records the outcome on the stored messages for the recipient. The setters must
 * fill number, message, displayName and mode before run is called. run finds or creates the
 * recipient's number_id and sends through GVoice with the SMS token looked up for displayName. It
 * then logs an analytics event and moves that number's messages from state 1 to state 3 on
 * failure, or to state 4 otherwise.
 */
package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.gvoice.GVoice;
import com.tormerio.gvoice.GVoice.SMS_RESULT_TYPE;
import com.tormerio.util.HSLog;

import java.util.HashMap;
import java.util.Map;

import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.data.StatusConstants;

public class SmsSendTask implements Runnable {

	/**
	 * run replaces this with the formatted text before sending.
	 */
	private String message;
	private String number;
	/**
	 * Used only as an argument to MessageUtils.formatMessage.
	 */
	private int mode;
	/**
	 * Used both to look up the sending account's SMS token and to format the message.
	 */
	private String displayName;
	
	
	private void logSentEvent(){
		Map<String ,String> map = new HashMap<String, String>();
		map.put("MessageType", "SMS");
		HSAnalytics.sharedAnalytics().logEvent("Message_Sent",map);
		HSLog.d("ihsflurry", "Message_Sent = " + map.toString());		
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	public void setMessage(String message){
		this.message = message;
	}
	public void setNumber(String number){
		this.number = number;
	}
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	@Override
	public void run() {
		String number_id;
		GVoice gvoice = new GVoice();
		
		// Looks up the number exactly as it was set, without applying normalizeNumber.
		Cursor cContactsNumbers = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=?",
    			new String[]{ number },
    			null, null, null);
		if (cContactsNumbers.moveToFirst()) {
			number_id = cContactsNumbers.getString(cContactsNumbers.getColumnIndex("number_id"));
			HSLog.i("belrino", "cunzaide number_id:"+number_id);
			cContactsNumbers.getLong(cContactsNumbers.getColumnIndex("contact_id"));
		} else {
			// With no existing row, the number is linked to the device contact's type 2 entry if
			// one is found; otherwise it gets a type 1 row formatted as outgoing.
			long contactId1 = PhoneNumberIds.lookupContactIdByPhone(number);
			if(contactId1 != -1){
				number_id = PhoneNumberIds.getOrCreateNumberId(number, contactId1);
			}
			else {
				long contactId = PhoneNumberIds.getOrCreateContactId(number, CallDirection.OutGoing);
				number_id = PhoneNumberIds.getOrCreateNumberId(number, contactId);
			}
		}
		cContactsNumbers.close();		
		
		String userAccount = AccountUtils.getSmsToken(displayName);
		
		message = MessageUtils.formatMessage(number, displayName, message, mode);
		SMS_RESULT_TYPE smsResult = gvoice.sendSMS(number,message,userAccount);
		// The sent event is logged whatever sendSMS returned.
		logSentEvent();
		 if (smsResult == SMS_RESULT_TYPE.FAILURE)
		 {
			 HSLog.i("belrino", smsResult+"smsResult");		 
			 
			 ContentValues values = new ContentValues();
			 Cursor C = StatusConstants.dbHelper.query("messages", null, "number_id=?", 
					 new String[]{number_id}, null, null, null);
		     // The update runs only if at least one messages row exists for number_id. It then
		     // changes every row of that number still in state 1, not just the last row read.
		     if (C.moveToLast()) {
		    	 String infos_key = C.getString(C.getColumnIndex("_id"));
			     values.put("state", 3); 
			     StatusConstants.dbHelper.updateRows("messages", values, "number_id=? AND state=1", new String[]{ number_id }, new Intent().setAction("com.belrino.gvphone.updatesms"));		
			     values.clear();
			     HSLog.i("belrino", infos_key+"infos_key");		     
		     }
		     C.close();
		 }
		 else
		 {
			 HSLog.i("belrino1", smsResult+"smsResult");	
			 // Any result other than FAILURE is treated as sent and sets state 4.
			 ContentValues values = new ContentValues();
			 Cursor C = StatusConstants.dbHelper.query("messages", null, "number_id=?", 
					 new String[]{number_id}, null, null, null);
		     if (C.moveToLast()) {
		    	 String infos_key = C.getString(C.getColumnIndex("_id"));
			     values.put("state", 4); 
			     StatusConstants.dbHelper.updateRows("messages", values, "number_id=? AND state=1", new String[]{ number_id }, new Intent().setAction("com.belrino.gvphone.updatesms"));		
			     values.clear();
			     String type = C.getString(C.getColumnIndex("state"));
			     HSLog.i("belrino", type+"type");
			     HSLog.i("belrino", infos_key+"infos_key");
		     }
		     C.close();
		 }

	}
}
