/*
 * Maps phone numbers and email addresses to ids in the app's contact tables. Each contacted number
 * or address gets a contacted_numbers row whose number_id is returned to callers. That row points
 * to an all_contacts entry: the type 2 row of a matching device contact when one is found,
 * otherwise a type 1 row whose display name is the formatted number. resolveNumberId chooses among
 * these paths. Phone numbers are stored in the form produced by normalizeNumber, and addresses
 * containing "@" are stored exactly as given.
 */
package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.data.StatusConstants;

public class PhoneNumberIds {
	
	/**
	 * finds or creates the all_contacts row (contact_type 1) for the formatted @param{number}.
	 * @return contactId in all_contacts for the @param{number}
	 */
	public static long getOrCreateContactId(String number, CallDirection direction) {
		long contactId;
		ContentValues values = new ContentValues();
		
		DebugLog.w("belrino", "未格式化的number："+number);
		String formatNumber = PhoneNumberHelper.formatNumberForDirection(number, direction);
		DebugLog.w("belrino", "格式化后的number："+formatNumber);
    	
    	// Reuses the first type 1 row whose display_name equals the direction-formatted number.
    	// Callers must pass the same direction to reach the same row.
    	Cursor cAllContacts = StatusConstants.dbHelper.query("all_contacts", new String[] { Contacts._ID },
				"display_name=? and contact_type=?",
    			new String[]{ formatNumber, String.valueOf(1) },
    			null, null, null);
    	if (cAllContacts.moveToFirst()) {
			contactId = cAllContacts.getLong(cAllContacts.getColumnIndex(Contacts._ID));
		} else {
			values.clear();
			values.put("contact_type", 1);
			values.put("display_name", formatNumber);//number
			// The id returned is whatever insertRow gives back for the new row.
			contactId = StatusConstants.dbHelper.insertRow("all_contacts", null, values, null);
		}
		cAllContacts.close();
		values.clear();
		return contactId;
	}
	/**
	 * @param strangerNumber a phone number or an email address.
	 */
	public static String getOrCreateNumberId(String strangerNumber, long contactId) {
		String numberId;
		ContentValues values = new ContentValues();
		Cursor cNumber;

		// Returns the number_id of the matching contacted_numbers row, or inserts one linked to
		// contactId when nothing matches. For an existing row, contactId is ignored, so this never
		// relinks a number.
		if (strangerNumber.contains("@"))
		{
			cNumber = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? ",
	    			new String[]{ strangerNumber  },
	    			null, null, null);
			if (cNumber.moveToFirst()) {
				numberId = cNumber.getString(cNumber.getColumnIndex("number_id"));
			} else {
				values.clear();
				values.put("contact_id", contactId);
				values.put("contacted_number", strangerNumber);
				// The new number_id is the value insertRow returns, converted to a string.
				numberId = String.valueOf(StatusConstants.dbHelper.insertRow("contacted_numbers", null, values, null));
				values.clear();
			}
			cNumber.close();
		}
		else
		{
			String normalizedNumber = normalizeNumber(strangerNumber);//Normalized Stranger number
			if (isNonGlobalNumber(normalizedNumber)) {
				cNumber = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? ",
		    			new String[]{ normalizedNumber  },
		    			null, null, null);
				if (cNumber.moveToFirst()) {
					numberId = cNumber.getString(cNumber.getColumnIndex("number_id"));
				} else {
					values.clear();
					values.put("contact_id", contactId);
					values.put("contacted_number", normalizedNumber);
					numberId = String.valueOf(StatusConstants.dbHelper.insertRow("contacted_numbers", null, values, null));
					values.clear();
				}
				cNumber.close();
			} else {
				String e164Number = normalizeNumber(strangerNumber);//Normalized Stranger number
				cNumber = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? or contacted_number=? ",
		    			new String[]{ normalizedNumber, e164Number },
		    			null, null, null);
				if (cNumber.moveToFirst()) {
					numberId = cNumber.getString(cNumber.getColumnIndex("number_id"));
				} else {
					values.clear();
					values.put("contact_id", contactId);
					values.put("contacted_number", normalizedNumber);
					numberId = String.valueOf(StatusConstants.dbHelper.insertRow("contacted_numbers", null, values, null));
					values.clear();
				}
				cNumber.close();
			}
		}
		return numberId;
	}
	
	public static String resolveNumberId(String num, String contactName, CallDirection direction)
	{
		// Finds or creates the number_id for num and decides which all_contacts entry a new number
		// belongs to. Addresses with "@" are linked through ContactsHelper.findContactId using
		// contactName. Numbers that fail the global-number check get a type 1 row straight away.
		// Global numbers are matched against device contacts first. Example: a global number
		// stored in a synced device contact, with no contacted_numbers row yet, gets a new row
		// pointing at that contact's type 2 all_contacts id.
		String number_id = null;
		Cursor c;
		
		DebugLog.w("belrino", "getOrSetNumberId:" + num);
		if(num.contains("@"))
		{
			 c = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? ",
					new String[]{ num },
					null, null, null);
			if(c.moveToFirst())
			{				
				number_id = c.getString(c.getColumnIndex("number_id"));
				HSLog.i("belrino","已存入的number:"+num);
			}
			 else
			{
				long contactId = ContactsHelper.findContactId(num, contactName);
				number_id = getOrCreateNumberId(num, contactId);
			}
			
			c.close();
			return number_id;
		}
		else
		{
			String strippedNumber = normalizeNumber(num);
			DebugLog.w("belrino", "号码无格式化:" + strippedNumber);
			if (isNonGlobalNumber(strippedNumber)){
				c = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=? ",
						new String[]{ strippedNumber },
						null, null, null);
				if(c.moveToFirst())
				{				
					number_id = c.getString(c.getColumnIndex("number_id"));
				}
				else
				{
					// getOrCreateContactId receives the raw num and formats it itself, while the
					// contacted_numbers row uses the normalized form.
					long contactId = getOrCreateContactId(num, direction);
					number_id = getOrCreateNumberId(strippedNumber, contactId);
				}
				
			}
			else
			{
				c = StatusConstants.dbHelper.query("contacted_numbers", null, "contacted_number=?",
		    			new String[]{ strippedNumber  },
		    			null, null, null);
				if(c.moveToFirst()){				
					number_id = c.getString(c.getColumnIndex("number_id"));
					DebugLog.w("belrino", "已存入的 number:"+num);
				}
				else{
					// -1 means either that no device contact matched or that the matching contact
					// has no type 2 all_contacts row yet. Both cases fall back to a type 1 row.
					long contactId = lookupContactIdByPhone(num);
					if(contactId != -1){
						DebugLog.w("belrino", "已知联系人 number:"+num);
						number_id = getOrCreateNumberId(strippedNumber, contactId);
					}
					else
					{
						DebugLog.w("belrino", "未知 number:"+num);
						number_id = getOrCreateNumberId(strippedNumber, getOrCreateContactId(num, direction));
					}
				}
			}			
	
			c.close();
			return number_id;
		}
	}
	
	/**
	 * True for strings that PhoneNumberUtils does not accept as a global phone number, such as
	 * ones containing letters. resolveNumberId sends such numbers past the device-contact lookup.
	 */
	public static boolean isNonGlobalNumber(String number) {
		return !PhoneNumberUtils.isGlobalPhoneNumber(number);
	}
	
	/**
	 * get fix the @param{number} into a templated format.
	 */
	public static String normalizeNumber(String number) {
		// The result is the key stored in and matched against contacted_numbers.contacted_number.
		String normalNumber = PhoneNumberHelper.toE164(number);		
		return normalNumber;
	}	
	   
	/**
	 * Returns the all_contacts _id of the type 2 row for the first device contact whose phone
	 * matches, or -1. PhoneLookup._ID is the system contact id, which the sync code stores as
	 * related_id. The shared HSContext.context supplies the content resolver.
	 */
	public static long lookupContactIdByPhone(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		long contactId = -1;
		Cursor cursor = HSContext.context.getContentResolver()
				.query(uri,
						new String[] { PhoneLookup._ID, PhoneLookup.NUMBER,
								PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
								PhoneLookup.LABEL }, null, null, null);

		if (cursor.moveToFirst()) {
			String dataId = cursor.getString(cursor
					.getColumnIndex(PhoneLookup._ID));
			Cursor cursor2 = StatusConstants.dbHelper.query("all_contacts", new String[]{"_id"}, 
					"related_id=? and contact_type=2",
					new String[]{ dataId },
					null, null, null);
			if (cursor2.moveToFirst()) {
				contactId = cursor2.getLong(0);
			}
			cursor2.close();
		}
		cursor.close();
		return contactId;
	}

	public static boolean isValidAddress(String address) {
		// Anything containing "@" counts as valid without further checks; everything else depends
		// on PhoneNumberHelper.isValidNumber.
		if(address.contains("@") || PhoneNumberHelper.isValidNumber(address)){
			return true;
		}else {
			return false;
		}
	}
}
