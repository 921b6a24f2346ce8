package com.belrino.tiger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.app.framework.b;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** The phone's country and numbers in it, and the file and picture helpers the SDK's callers share. */
public class CountryCodeProvider {

    private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    /** The phone's country (ISO code): the SIM's, else the locale's. */
    public static String region() {
        TelephonyManager tm = (TelephonyManager) b.a().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return (iso == null || iso.length() == 0 ? Locale.getDefault().getCountry() : iso).toUpperCase(Locale.ENGLISH);
    }

    /** The phone's country calling code, such as "+1". */
    public static String getCountryCode() {
        return "+" + util.getCountryCodeForRegion(region());
    }

    /** The number in E.164 form, read in the phone's country; as given when it is no number. */
    public static String normalize(String number) {
        try {
            return util.format(util.parse(number, region()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    public static boolean isValidNumber(String number) {
        try {
            return util.isValidNumber(util.parse(number, region()));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The picture's width and height, read without decoding it. */
    public static int[] getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** The picture scaled down to fit within the largest size. */
    public static Bitmap decodeBitmap(Context context, Uri uri, int width, int height, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= maxWidth || height / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
