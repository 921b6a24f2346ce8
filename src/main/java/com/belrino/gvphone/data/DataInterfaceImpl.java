package com.belrino.gvphone.data;

import android.content.ContentValues;

import com.tellenix.DataInterface;
import com.tormerio.chatlib.Data;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PhoneNumberHelper;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.AccountUtils;

public class DataInterfaceImpl implements DataInterface {

	@Override
	public long getLastTimeSmsReceived() {
		return AccountUtils.getLastSmsTime(Data.getUser());
	}

	@Override
	public void updateSmsReceivedTime(long timestamp) {
		ContentValues values = new ContentValues();
		values.put("last_received_sms_date", timestamp);
		String selection = "account_id=?";
		// Needs StatusConstants.dbHelper assigned and opened. If it was never opened, updateRows
		// returns -1 and the time is not saved. A null intent means no broadcast.
		String[] selectionArgs = new String[]{String.valueOf(AccountUtils.getAccountId(Data.getUser(), 1))};
		StatusConstants.dbHelper.updateRows("gmail_accountInfos", values, selection, selectionArgs, null);

	}

	@Override
	public int getNumberPressedForAnsweringGoogleVoice() {
		return RemoteSettings.getNumberPressedForGV();
	}

	@Override
	public String getAESKey() {
		return GVoiceSettings.joinSegments();
	}

	@Override
	public String getClientTag() {
		// Fixed identifiers reported to the shared chat library.
		return "BelriNo";
	}

	@Override
	public String getPacketName() {
		return "com.belrino.gvphone";
	}

	@Override
	public boolean hasNetWork() {
		return CommonUtils.isNetworkConnected(HSContext.context);
	}

	@Override
	public String getNormalizedNumber(String number) {
		return PhoneNumberHelper.toE164(number);
	}

	@Override
	public String getGoogleURLsAPIURLsFetchSMS() {
		return RemoteSettings.getFetchSmsUrl();
	}

	@Override
	public String getGoogleURLsAPIURLsCheckAccount() {
		return RemoteSettings.getCheckAccountUrl();
	}

	@Override
	public String getGoogleURLsAPIURLsSendSMS() {
		return RemoteSettings.getSendSmsUrl();
	}

	@Override
	public String getGoogleURLsAPIURLsLogin() {
		return RemoteSettings.getApiLoginUrl();
	}

	@Override
	public String getGoogleTalkHost() {
		return RemoteSettings.getTalkHost();
	}

	@Override
	public int getGoogleTalkPort() {
		return RemoteSettings.getTalkPort();
	}

	@Override
	public String getInviteServerAddress() {
		// Debug builds use a fixed invite server instead of the remote setting.
		if (HSLog.isDebugging()) {
			return "http://debug.example:8080/mo/invite";
		} else {
			return RemoteSettings.inviteServer;
		}
	}

	@Override
	public String getStatusSignatureShowInMo() {
		return RemoteSettings.getStatusShowInMo();
	}

	@Override
	public String getStatusSignatureShowInOtherClients() {
		return RemoteSettings.getStatusShowInOtherClients();
	}

	/**
	 * Installs this class only when no data manager is set, so an existing one is kept and repeat
	 * calls do nothing.
	 */
	public static void initialize(){
		if(Data.Global.dataManager == null){
			Data.Global.dataManager = new DataInterfaceImpl();
		}
	}

	@Override
	public boolean isCurrentAdvanced() {
		return AccountUtils.getAccountLevel(Data.getUser()) == GVoiceSettings.levelAdvanced;
	}
}
