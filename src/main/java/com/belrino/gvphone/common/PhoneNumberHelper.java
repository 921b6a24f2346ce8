/*
 * Formats, validates and normalizes phone numbers with libphonenumber. Numbers written without '+'
 * are read in a default region: the SIM's country ISO code when the SIM is ready and reports one,
 * otherwise the default locale's country. formatNumberForDirection checks the number with
 * isValidNumber first and formats only if that passes. A parse failure is logged and the input is
 * returned unchanged. Every method repeats the region lookup through TelephonyManager on each
 * call.
 */
package com.belrino.gvphone.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tormerio.util.HSLog;

import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneNumberHelper {
    /** Matches every character that is neither a digit nor '+'. */
    private static final Pattern nonPhoneCharPattern = Pattern
            .compile("[^0-9\\+]");

    /** Logging tag */
    private static String logTag = PhoneNumberHelper.class.getSimpleName();

    /**
     * Convenience method for formatting destination phone numbers
     */
    public static String formatNumber(String number) {
        return formatNumberForDirection(number, CallDirection.OutGoing);
    }

    public static String formatNumberForDirection (String number, CallDirection direction) {
        if (number == null) {
            throw new NullPointerException();
        }
        if (isValidNumber(number)) {
            final PhoneNumberUtil pbu = PhoneNumberUtil.getInstance();
            try {
                String formattedNum = number;

                Phonenumber.PhoneNumber phoneNum = pbu.parse(number, getSimCountry());
                // The choice depends on the sign and the direction. With a US SIM, an incoming
                // "+1…" number matches the default country code and is shown in national form. The
                // same number when outgoing, or any other country code, keeps the international
                // form.
                if (number.startsWith("+")) {
                    if(isDefaultCountryCode(phoneNum.getCountryCode()) &&
                            direction == CallDirection.InComing) {
                        formattedNum = pbu.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    } else {
                        formattedNum = pbu.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    }
                } else {
                    // Without a leading '+', the number was parsed in the default region, so
                    // national format is used whatever the direction.
                    formattedNum = pbu.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
                return formattedNum;
            } catch (NumberParseException pe) {
                HSLog.e(logTag, pe.getMessage());
            }
        }

        return number;
    }

    public static boolean isDefaultCountryCodeOne() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // getCountryCodeForRegion returns 0 for a region it does not know, so this method then
        // returns false.
        int countryCode = phoneNumberUtil.getCountryCodeForRegion(getSimCountry());
        return 1 == countryCode;
    }

    private static boolean isDefaultCountryCode(int countryCode) {
        // A country code of 0 never counts as the default, even when the region lookup also
        // returns 0.
        if (countryCode == 0) {
            return false;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        return countryCode == phoneNumberUtil.getCountryCodeForRegion(getSimCountry());
    }

    private static String getSimCountry() {
        TelephonyManager tm = (TelephonyManager) CommonUtils.getAppContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                String iso = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(iso)) {
                    return iso.toUpperCase();
                }
                // no SIM country: fall back to the locale's country
            default:
                Locale deafultLocale = Locale.getDefault();
                return deafultLocale.getCountry();
        }
    }


    /**
     * Converts the given destination number to a canonical E164 format.
     */
    public static String toE164(String number) {
        if (number == null) {
            throw new NullPointerException();
        }
        final PhoneNumberUtil pbu = PhoneNumberUtil.getInstance();
        try {
            // On success the result is '+', the country code and the national digits, with no
            // separators.
            return pbu.format(pbu.parse(number, getSimCountry()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException pe) {
            HSLog.e(logTag, pe.getMessage());
        }
        return number;
    }

    public static boolean isValidNumber(String number) {
        // Only the text before the first '/' is checked, so "5551234/x" is validated as "5551234".
        // A null number throws NullPointerException here.
        number = number.split("\\/",2)[0];
        final PhoneNumberUtil pbu = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNum = pbu.parse(number, getSimCountry());
            return pbu.isValidNumber(phoneNum);
        } catch (NumberParseException pe) {
            HSLog.e(logTag, pe.getMessage());
        }
        return false;
    }
    public static String formatAsYouType(String number) {
        String formattedNum = null;
        final PhoneNumberUtil pbu = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = pbu.getAsYouTypeFormatter(getSimCountry());
        // Characters are fed in order, and only the formatter's output after the last one is kept.
        // An empty input returns null.
        for (int i = 0; i < number.length(); i++) {
            formattedNum = formatter.inputDigit(number.charAt(i));
        }
        return formattedNum;
    }
}
