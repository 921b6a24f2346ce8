package com.belrino.moplusapp.util;

import com.belrino.tiger.util.CountryCodeProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/** Phone numbers as MoPlus shows and dials them, read in the phone's country. */
public class NumberUtils {

    private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    private static Phonenumber.PhoneNumber parse(String number) {
        try {
            return util.parse(number, ActivityHelper.getRegion());
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** The number formatted for its country, or as given when it is no number. */
    public static String formatNumber(String number) {
        Phonenumber.PhoneNumber parsed = number == null || number.length() < 3 ? null : parse(number);
        return parsed == null ? number
                : util.format(parsed, util.getRegionCodeForNumber(parsed) == null || util.getRegionCodeForNumber(parsed).equals(ActivityHelper.getRegion())
                ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String formatDisplayNumber(String number) { return formatNumber(number); }

    public static String formatForDisplay(String number) { return formatNumber(number); }

    public static String formatPhoneNumber(String number) { return formatNumber(number); }

    /** A contact's name as shown; a name that is a number is formatted as one. */
    public static String formatName(String name) {
        return isPhoneNumber(name) ? formatNumber(name) : name;
    }

    public static String normalize(String number) {
        return CountryCodeProvider.normalize(number);
    }

    public static String toInternationalNumber(String number) { return normalize(number); }

    /** The country (ISO code) a number belongs to, or null. */
    public static String getRegionCode(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        return parsed == null ? null : util.getRegionCodeForNumber(parsed);
    }

    public static boolean isValidNumber(String number) {
        return CountryCodeProvider.isValidNumber(number);
    }

    /** Whether the text looks like a number rather than an address. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("[+\\d(][\\d\\s()\\-.]*");
    }

    /** Whether the phone's own country code alone can be dialled; "+1" typed alone is no number elsewhere. */
    public static boolean isCountryCodeDialable() {
        return !"US".equals(ActivityHelper.getRegion()) && !"CA".equals(ActivityHelper.getRegion());
    }
}
