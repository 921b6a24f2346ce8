/*
 * Static lookups that join the app's own tables, reached through the shared dbHelper, with the
 * Android system contacts provider. An all_contacts row points through related_id to its source:
 * for contact_type 2 a system contact id, for contact_type 3 a gmail_contacts _id, and several
 * methods read that pair first and then branch on it. Addresses containing '@' are handled as
 * GTalk jids, other strings are normalized as phone numbers, and non-global numbers are matched by
 * display_name rather than through the system provider. Favorites are stored with type 1 for calls
 * and 2 for messages, and each add also logs an analytics event. Lookups that find no row return
 * null, -1, 0, false or an empty list, depending on the method.
 */
package com.belrino.gvphone.contacts;

import static com.belrino.gvphone.common.GVoiceSettings.selectedContactId;
import static com.belrino.gvphone.data.StatusConstants.dbHelper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSContext;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to help get something about {@link ContactsContract}
 */
public class ContactsHelper {

    /**
     * Resolves an address to an all_contacts _id and returns -1 when any step of the chain finds
     * nothing; only the '@' path is scoped to the account, while phone numbers are matched across
     * all accounts.
     */
    public static long findContactId(String number, String accountId) {
        long contactId = -1;
        if (number.contains("@")) {
            String selection = "bare_jid=? and account_id=?";
            // GTalk path: bare jid to gmail_contacts _id, scoped to the account id mapped by
            // AccountUtils.getAccountId(accountId, 1), then to the all_contacts row whose
            // related_id points at that _id.
            Cursor cursor = dbHelper.query(
                    "gmail_contacts", new String[]{"_id"},
                    selection, new String[]{number, AccountUtils.getAccountId(accountId, 1) + ""}, null, null, null);
            String _id;
            if (cursor.moveToFirst()) {
                _id = cursor.getString(0);

                selection = "related_id=? and account_id=?";
                Cursor cursor1 = dbHelper.query("all_contacts", new String[]{"_id"},
                        selection, new String[]{_id, AccountUtils.getAccountId(accountId, 1) + ""}, null, null, null);
                if (cursor1.moveToFirst()) {
                    contactId = cursor1.getLong(0);
                }
                cursor1.close();
            }
            cursor.close();

        } else {
            // The normalized form is used both for the non-global test and as the query value
            // below.
            number = PhoneNumberIds.normalizeNumber(number);
            if (PhoneNumberIds.isNonGlobalNumber(number)) {
                // Non-global numbers skip the system provider; they match an all_contacts row
                // whose display_name is the number itself.
                String selection = "display_name=?";
                Cursor cursor = dbHelper.query("all_contacts",
                        new String[]{"_id"}, selection, new String[]{number},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                }
            } else {
                // Global numbers go through PhoneLookup's filter URI; only the first match's
                // system contact _ID is used, and it is then mapped to the all_contacts row of
                // contact_type 2 that relates to it.
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                ContentResolver contentResolver = HSContext.context.getContentResolver();
                String[] projection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.TYPE, PhoneLookup.LABEL};
                Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    String related_id = cursor
                            .getString(cursor.getColumnIndex(PhoneLookup._ID));
                        String selection = "related_id=? and contact_type=2";
                        Cursor cursor1 = dbHelper.query("all_contacts", new String[]{"_id"},
                                selection, new String[]{related_id}, null, null, null);
                        if (cursor1.moveToFirst()) {
                            contactId = cursor1.getLong(0);
                        }
                        cursor1.close();
                }
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Takes a gmail_contacts _id, turns it into a bare jid via getJidById, and decodes the
     * photo_data blob of the matching vcard_temps row; returns null when there is no row, the blob
     * is null, or BitmapFactory cannot decode it.
     */
    public static Bitmap loadVcardPhoto(String _id) {
        String[] columns = {"photo_data"};
        String selection = "jidStr= ?";
        Cursor cursor = dbHelper.query(
                "vcard_temps", columns,
                selection, new String[]{getJidById(_id)}, null, null, null);
        Bitmap bitmap = null;
        if (cursor.moveToFirst()) {
            byte[] photoByte = cursor.getBlob(cursor.getColumnIndex("photo_data"));
            if (photoByte != null) {
                bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
            }
        }
        cursor.close();
        return bitmap;
    }

    /**
     * Returns null when no all_contacts row has this _id.
     */
    public static String getDisplayNameById(long contactId) {
        String displayName = null;
        String selection = "_id=?";
        Cursor cursor = dbHelper.query("all_contacts", new String[]{"display_name"},
                selection, new String[]{String.valueOf(contactId)}, null, null, null);
        if (cursor.moveToFirst()) {
            displayName = cursor.getString(0);
        }
        cursor.close();
        return displayName;
    }

    /**
     * Returns the GTalk label for addresses containing '@', otherwise the phone type label
     * found in the system contacts, or the unknown label.
     */
    public static String getNumberTypeLabel(Context context, String screenedNumberStringOrEmail) {
        // Starts from the unknown label, which is kept for non-global numbers and for numbers with
        // no system contact match.
        String sType = HSContext.context.getString(R.string.number_type_unknown);
        if (screenedNumberStringOrEmail.contains("@")) {
            sType = HSContext.context.getString(R.string.number_type_gtalk);
        } else {
            String localNumber = PhoneNumberIds.normalizeNumber(screenedNumberStringOrEmail);
            if (!PhoneNumberIds.isNonGlobalNumber(localNumber)) {
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(localNumber));
                ContentResolver contentResolver = HSContext.context.getContentResolver();
                String[] projection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.TYPE, PhoneLookup.LABEL};
                Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    int type = cursor
                            .getInt(cursor.getColumnIndex(PhoneLookup.TYPE));
                    // getTypeLabel maps the Phone TYPE constant to its localized label; the third
                    // argument is the label it uses for a custom type.
                    sType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            type, context.getString(R.string.unknown));
                }
                cursor.close();
            }
        }
        return sType;
    }

    /**
     * @return For a phone contact its numbers, plus its e-mail addresses when isUseAbbreviated is set;
     * for a GTalk contact its bare jid; otherwise the display name.
     */
    public static List getContactAddresses(long contactId, boolean isUseAbbreviated) {
        List contactAddresses;
        Cursor cursor = null;
        if (getContactType(contactId) == 2) {
            contactAddresses = new ArrayList();
            // For a phone contact related_id is the system contact id, so Phone rows, and Email
            // rows below, are selected by their CONTACT_ID.
            long related_id = getRelatedContactId(contactId);
            cursor = CommonUtils.appContext.getContentResolver()
                    .query(Phone.CONTENT_URI, null,
                            Phone.CONTACT_ID + " = " + related_id, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(cursor
                            .getColumnIndex(Phone.NUMBER));
                    contactAddresses.add(phoneNumber);
                }
            }
            // E-mail addresses are appended after all numbers, so the numbers always come first in
            // the list.
            if (isUseAbbreviated) {
                cursor = CommonUtils.appContext.getContentResolver()
                        .query(Email.CONTENT_URI, null,
                                Email.CONTACT_ID + " = " + related_id, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String emailAddress = cursor.getString(cursor
                                .getColumnIndex(Email.DATA));
                        contactAddresses.add(emailAddress);
                    }
                }
            }
        }
         else if (getContactType(contactId) == 3) {
            contactAddresses = new ArrayList();
            // For a GTalk contact the related id is a gmail_contacts _id, so the list holds at
            // most that row's single bare jid.
            cursor = dbHelper.query("gmail_contacts", new String[]{"bare_jid"},
                    "_id=" + getRelatedId(contactId), null, null, null, null);
            if (cursor.moveToFirst()) {
                contactAddresses.add(cursor.getString(0));
            }
        } else {
            // Any other type, including 0 when the row is missing, yields the display name, or an
            // empty list if no row exists.
            contactAddresses = new ArrayList();
            cursor = dbHelper.query("all_contacts", new String[]{"display_name"},
                    "_id=" + contactId, null, null, null, null);
            if (cursor.moveToFirst()) {
                contactAddresses.add(cursor.getString(0));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactAddresses;
    }

    /**
     * Inserts a favorites row for this number, mapped account id and type unless a row with the
     * same type, number and account already exists, so repeated adds do not duplicate. number_id
     * is resolved as for an incoming call, and an Intent with the update-contact action is handed
     * to dbHelper.insert along with the row.
     */
    private static void addFavorite(String number, String accountId, int type) {
        String number_id = PhoneNumberIds.resolveNumberId(number, accountId, CallDirection.InComing);
        ContentValues contentValues = new ContentValues();
        contentValues.put("number", number);
        contentValues.put("account_id", AccountUtils.getAccountId(accountId, 1));
        contentValues.put("number_id", number_id);
        contentValues.put("type", type);
        Cursor cursor = dbHelper.query("favorites", null,
                "type= ? and number=? and account_id=?", new String[]{String.valueOf(type), number, String.valueOf(AccountUtils.getAccountId(accountId, 1))}, null, null, null);
        if (!cursor.moveToFirst()) {
            dbHelper.insert("favorites", null, contentValues,
                    new Intent().setAction("com.belrino.gvphone.updatecontact"));
        }
        if (cursor != null) {
            cursor.close();
        }
        contentValues.clear();
    }


    /**
     * Compares year, month and day of month in the default time zone from Calendar.getInstance(),
     * so instants only minutes apart can differ: 23:30 and 00:10 the next day give false.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(new Date(time1));
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(time2));
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * contact_type stays 0 when no row matches, which falls through the switch and returns null;
     * types other than 2 and 3 also have no photo.
     */
    public static Bitmap getContactPhoto(long contactId) {
        Bitmap photoBitmap = null;
        Cursor cursor = dbHelper.query("all_contacts", null, "_id=? ",
                new String[]{String.valueOf(contactId)}, null, null, null);
        int related_id = 0;
        int contact_type = 0;
        if (cursor.moveToFirst()) {
            related_id = cursor.getInt(cursor.getColumnIndex("related_id"));
            contact_type = cursor.getInt(cursor.getColumnIndex("contact_type"));
        }
        cursor.close();
        switch (contact_type) {
            case 2:
                // Type 2 photos come from the system contacts provider; type 3 photos come from
                // the cached vCard table, keyed by jid.
                photoBitmap = loadContactPhoto(related_id);
                break;
            case 3:
                photoBitmap = loadVcardPhoto(String.valueOf(related_id));
                break;
        }
        return photoBitmap;
    }

    /**
     * Returns the bare jid of a gmail_contacts row, or null when no row has this _id.
     */
    public static String getJidById(String _id) {
        String jid = null;
        String[] columns = {"bare_jid"};
        String selelction = "_id=?";
        Cursor cursor = dbHelper.query("gmail_contacts", columns, selelction, new String[]{_id}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            jid = cursor.getString(cursor.getColumnIndex("bare_jid"));
        }
        cursor.close();
        return jid;
    }

    /**
     * Records a message favorite (type 2), then logs Favorites_Added; AgentType is GTalk for
     * addresses containing '@' and Number otherwise, and From carries the current
     * GVoiceSettings.selectedContactId.
     */
    public static void addMessageFavorite(final String number, final String accountId) {
        addFavorite(number, accountId, 2);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("From", selectedContactId);
        parameters.put("FavoriteType", "Message");
        if (!number.contains("@")) {
            parameters.put("AgentType", "Number");
        } else {
            parameters.put("AgentType", "GTalk");
        }
        DebugLog.i("fav_name", "name: " + number + "fav_type: " + selectedContactId);
        HSAnalytics.sharedAnalytics().logEvent("Favorites_Added", parameters);
        DebugLog.d("ihsflurry", "Favorites_Added = " + parameters.toString());
    }

    /**
     * Reads the system contact's photo_id and opens the photo stream only when it is positive, so
     * contacts without a photo return null without any stream being opened.
     */
    public static Bitmap loadContactPhoto(final long contactId) {
        String photo_id = "photo_id";
        Cursor cursor;
        InputStream photoDataStream = null;
        Bitmap photo = null;
        try {
            ContentResolver cr = HSContext.context
                    .getContentResolver();
            cursor = cr.query(Contacts.CONTENT_URI, new String[]{photo_id},
                    Contacts._ID + "=" + contactId, null, null);
            if (cursor.moveToFirst()) {
                long photoId = cursor.getLong(cursor.getColumnIndex(photo_id));
                if (photoId > 0) {
                    photoDataStream = Contacts.openContactPhotoInputStream(cr,
                            ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
                    photo = BitmapFactory.decodeStream(photoDataStream);
                }
            }
            if (photoDataStream != null) {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        photoDataStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the photo decoded so far, possibly null, is returned, and the cursor
            // close below is skipped.
            return photo;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photo;
    }


    /**
     * The _id is placed unquoted into the selection text, so it is compared as an SQL expression;
     * returns null when no contacted_numbers row matches.
     */
    public static String getContactedNumber(String _id) {
        String contactedNumber = null;
        Cursor cursor = dbHelper.query("contacted_numbers",
                null, "number_id=" + _id, null,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contactedNumber = cursor.getString(cursor.getColumnIndex("contacted_number"));
            cursor.close();
        }
        return contactedNumber;
    }

    /**
     * The name argument is matched against the number column; only the first call favorite (type
     * 1) for this number and account is deleted, and nothing happens when none exists.
     */
    public static void removeFavorite(final String name, String accountId) {
        Cursor cursor = dbHelper.query("favorites", null,
                "number=? and type=1  and account_id=?", new String[]{name, String.valueOf(AccountUtils.getAccountId(accountId, 1))}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String _id = cursor.getString(cursor.getColumnIndex("_id"));
            dbHelper.delete("favorites", "_id"
                    + "=" + _id, (String[]) null, (Intent) null);
            cursor.close();
        }
    }


    /**
     * Same lookup as getRelatedContactId, but returns related_id as a string, or null when the row
     * is missing.
     */
    public static String getRelatedId(long contactId) {
        String relatedId = null;
        Cursor cursor = dbHelper.query("all_contacts",
                new String[]{"related_id"},
                "_id=" + contactId, null, null, null, null);
        if (cursor.moveToFirst()) {
            relatedId = cursor.getString(0);
        }
        cursor.close();
        return relatedId;
    }


    /**
     * Same steps as addMessageFavorite, but stores type 1 and reports FavoriteType VoiceCall.
     */
    public static void addCallFavorite(final String number, String accountId) {
        addFavorite(number, accountId, 1);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("From", selectedContactId);
        parameters.put("FavoriteType", "VoiceCall");
        if (!number.contains("@")) {
            parameters.put("AgentType", "Number");
        } else {
            parameters.put("AgentType", "GTalk");
        }
        DebugLog.i("fav_name000", "name: " + number + "fav_type: " + selectedContactId);
        HSAnalytics.sharedAnalytics().logEvent("Favorites_Added", parameters);
        DebugLog.d("ihsflurry", "Favorites_Added = " + parameters.toString());
    }

    /**
     * The argument is matched against bare_jid, so it must be a jid, not an all_contacts _id;
     * returns true only when is_monkey_user is exactly 1, and false when no row exists.
     */
    public static boolean isMonkeyUser(final String contactId) {
        boolean isMonkey = false;
        final String photo_id = "is_monkey_user";
        Cursor cursor = dbHelper.query("gmail_contacts",
                new String[]{photo_id},
                "bare_jid=?",
                new String[]{contactId}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            isMonkey = (cursor.getInt(cursor.getColumnIndex(photo_id)) == 1);
            cursor.close();
        }
        return isMonkey;
    }


    /**
     * today is local midnight of the current day, computed by zeroing the hour, minute and second
     * of the current time.
     */
    public static String formatTimestamp(long timestamp) {
        Time currentTime = new Time();
        currentTime.setToNow();
        currentTime.hour = 0;
        currentTime.minute = 0;
        currentTime.second = 0;

        long today = currentTime.toMillis(false);

        // Times within 24 hours after today's midnight print as time of day, e.g. 14:05. Times
        // more than one and under seven days before midnight print the weekday, e.g. 3 days back
        // (259200000 ms) gives the day name. Everything else prints MM/dd/yyyy, including exactly
        // midnight, times less than a full day before midnight, and anything past the coming
        // midnight.
        if (timestamp - today > 0 && timestamp - today < 86400000) {
            return (String) DateFormat.format("kk:mm", timestamp);
        } else if (today - timestamp < 604800000 && today - timestamp > 86400000) {
            return (String) DateFormat.format("EEEE", timestamp);
        } else {
            return (String) DateFormat.format("MM/dd/yyyy", timestamp);
        }
    }

    /**
     * Checks call favorites (type 1) only, for any account.
     */
    public static boolean isFavorite(String number) {
        Cursor cursor = dbHelper.query("favorites", null,
                "type=1 and number=?", new String[]{number}, null,
                null, null);
        boolean isFavorite = cursor.moveToFirst();
        cursor.close();
        return isFavorite;
    }

    /**
     * Returns 0 when no all_contacts row has this id.
     */
    public static int getContactType(long contactId) {
        Cursor mContactCursor = dbHelper.query(
                "all_contacts", null,
                "_id=" + contactId, null, null, null,
                null);
        int contactType = 0;
        if (mContactCursor != null && mContactCursor.moveToFirst()) {
            contactType = mContactCursor.getInt(mContactCursor
                    .getColumnIndex("contact_type"));

            mContactCursor.close();
        }
        return contactType;
    }

    /**
     * Follows all_contacts.related_id into gmail_contacts and reads is_monkey_user there without
     * checking contact_type; returns false when either row is missing or the flag is not 1.
     */
    public static boolean isMonkeyUserById(long contactId) {
        boolean isMonkeyUser = false;
        String relatedId = null;
        Cursor cursor = dbHelper.query("all_contacts",
                new String[]{"related_id"},
                "_id=" + contactId, null, null, null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            relatedId = cursor.getString(0);
            Cursor isMonkeyCursor = dbHelper.query(
                    "gmail_contacts",
                    new String[]{"is_monkey_user"},
                    "_id=" + relatedId, null, null, null, null);
            if (isMonkeyCursor != null && isMonkeyCursor.moveToFirst()) {
                isMonkeyUser = (isMonkeyCursor.getInt(isMonkeyCursor.getColumnIndex("is_monkey_user")) == 1);

                isMonkeyCursor.close();

            }
            cursor.close();
        }
        return isMonkeyUser;
    }

    /**
     * Returns 0 when the row is missing; for type 2 contacts the value is a system contact id, as
     * getContactAddresses uses it.
     */
    public static long getRelatedContactId(long contactId) {
        long related_id = 0;
        Cursor cursor = dbHelper.query("all_contacts",
                new String[]{"related_id"},
                "_id=" + contactId, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            related_id = cursor.getLong(0);
            cursor.close();
        }
        return related_id;
    }

}
