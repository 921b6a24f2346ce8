/*
 * Accessor contract that implementors fill in: network state, package name, an AES key, two status
 * signatures, server hosts and ports, URLs for SMS and account calls, number normalization, and a
 * read/write pair for the last SMS-received time.
 */
package com.tellenix;

public interface DataInterface {
    int getNumberPressedForAnsweringGoogleVoice();

    String getPacketName();

    boolean isCurrentAdvanced();

    boolean hasNetWork();

    String getAESKey();

    String getStatusSignatureShowInMo();

    String getStatusSignatureShowInOtherClients();

    String getInviteServerAddress();

    String getClientTag();

    String getNormalizedNumber(String number);

    String getGoogleURLsAPIURLsFetchSMS();

    String getGoogleURLsAPIURLsSendSMS();

    String getGoogleURLsAPIURLsCheckAccount();

    String getGoogleURLsAPIURLsLogin();

    String getGoogleTalkHost();

    int getGoogleTalkPort();

    long getLastTimeSmsReceived();

    /**
     * Counterpart to getLastTimeSmsReceived; the interface fixes no unit for the time value.
     */
    void updateSmsReceivedTime(long time);
}
