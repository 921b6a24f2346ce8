/*
 * Android service whose start kicks off a background refresh of the chat contacts stored for one
 * account, unless the user is actually offline. The account key and the "contact_need_update" flag
 * come from PrefsStore, which onCreate sets up before onStart reads it. When the flag is "need" or
 * GVoiceSettings.gtalkConnected is set, queued messages, SMS and presence updates held in shared
 * GVoiceSettings collections are written to the database and every friend is re-saved. Otherwise
 * only friends with missing or default display names are repaired. Both paths then broadcast a
 * contact update, save the avatar and may fetch SMS.
 */
package com.belrino.gvphone.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.IBinder;

import com.tormerio.chatlib.ChatContact;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.domain.MsgInfo;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.gvoice.GVoice;
import com.tormerio.gvoice.GvoiceSms;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.contacts.CallServiceAdapter;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.data.StatusConstants;

import java.util.Enumeration;
import java.util.Vector;

public class DataUpdateService extends Service {

	/** 处理接收到的未入库的信息 **/
	private MessageUtils gmailHandler = new CallServiceAdapter();

	/**
	 * Read once when the service is built and passed as the type argument when saving queued chat
	 * messages and SMS.
	 */
	private String accountType = RemoteSettings.messageSignatureContent;
	private PrefsStore preferences;

	/**
	 * Null until onStart reads it, and refreshed on every start; every sync method passes it on as
	 * the account key.
	 */
	String account;

	/**
	 * 同步联系人
	 */
	final void syncGmailContacts() {

		// 保存当前好友列表
		for (GTalkFriend gtalkFriend : (Vector<GTalkFriend>) ChatContact.getGTalkFriendList()) {
			String gmailnickName = gtalkFriend.getNickname();
			String gmail = gtalkFriend.getUser();
			GmailContactStore.saveContact(gmail, gmailnickName, gtalkFriend.isPending() ? 1 : 0, account);
		}

		// Reads back every stored contact of this account, including ones saved by the loop above,
		// so names can be repaired.
		Cursor cursor = StatusConstants.dbHelper.query("gmail_contacts", null, "account_id=?", new String[] { String.valueOf(AccountUtils.getAccountId(account, 1)) }, null, null, null);
		while (cursor.moveToNext()) {
			String gmail = cursor.getString(cursor.getColumnIndex("bare_jid"));
			String dname = cursor.getString(cursor.getColumnIndex("display_name"));
			String nickname = cursor.getString(cursor.getColumnIndex("nick_name"));
			int is_pending = cursor.getInt(cursor.getColumnIndex("is_pending"));
			// A contact is refreshed when it has no display name or its display name equals the
			// part of its bare JID before the at sign.
			if (dname == null || gmail.split("\\@")[0].equals(dname)) {
				/* 如果给好友起名字是其用户名，则更新其对应的名称 */
				HSLog.w("belrino", "更新没有formatname的好友" + gmail);
				GmailContactStore.updateContactAndAvatar(gmail, nickname, is_pending, account);
			}
		}
		cursor.close();
	}

	final void receiveSms2() {
		// SMS are fetched only when the selected presence level is the advanced one.
		if (GVoiceSettings.selectedPresence == GVoiceSettings.levelAdvanced) {
			HSLog.w("belrino", "receive sms");
			new GVoice().receiveSms();
		}
	}

	/**
	 * 更新联系人列表，存储最新的联系人到数据库中
	 */
	final void updateGtalkFriends() {
		HSLog.d("ihscontacts", "account=" + account);
		try {
			for (GTalkFriend gtalkFriend : (Vector<GTalkFriend>) ChatContact.getGTalkFriendList()) {
				String gmailnickName = gtalkFriend.getNickname();
				String gmail = gtalkFriend.getUser();
				HSLog.i("belrino", " server 中 saveOrUpdateSingleGmail 执行");
				GmailContactStore.updateContactAndAvatar(gmail, gmailnickName, gtalkFriend.isPending() ? 1 : 0, account);
				// Adds 100 ms per friend, so 50 friends take at least five seconds; an interrupt
				// ends the loop through the catch below.
				Thread.sleep(100);
			}
			// Clearing the flag and gtalkConnected on success makes the next start take the
			// lighter sync path.
			preferences.putString2("contact_need_update", "");
			GVoiceSettings.gtalkConnected = false;
		} catch (Exception e) {
			// 更新失败，标记下次重新更新
			GVoiceSettings.gtalkConnected = true;
			e.printStackTrace();
		}
	}

	/**
	 * 更新缓存中的数据
	 */
	final void flushPendingUpdates() {
		HSLog.w("belrino", "更新未存联系人：");
		if (GVoiceSettings.gvoiceContacts != null && GVoiceSettings.gvoiceContacts.size() > 0) {
			Enumeration<MsgInfo> enumeration = GVoiceSettings.gvoiceContacts.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					MsgInfo info = enumeration.nextElement();
					HSLog.w("belrino", "cun 未接收gtalk消息的gmail：" + info.getFrom());
					gmailHandler.saveGtalkMessage(info, accountType, account);
				}
			}
			// Emptied after draining so the same items are not saved again on the next start.
			GVoiceSettings.gvoiceContacts.clear();
		}

		if (GVoiceSettings.phoneContacts != null && GVoiceSettings.phoneContacts.size() > 0) {
			Enumeration<GvoiceSms> enumeration = GVoiceSettings.phoneContacts.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					GvoiceSms sms = enumeration.nextElement();
					HSLog.w("belrino", "cun 未接收gvoice消息的gmail：" + sms.getPhoneNumber());
					gmailHandler.saveSms(sms, accountType, account);
				}
			}
			GVoiceSettings.phoneContacts.clear();
		}

		if (GVoiceSettings.gtalkContacts != null && GVoiceSettings.gtalkContacts.size() > 0) {
			Enumeration<StatusInfo> enumeration = GVoiceSettings.gtalkContacts.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					StatusInfo info = enumeration.nextElement();
					HSLog.w("belrino", "cun 状态未存的联系人：" + info.getRawUser());
					// A fresh ContentValues goes to each presence update.
					ContentValues values = new ContentValues();
					String from = info.getRawUser();
					boolean isVastPhone = info.isGvPhoneClient();
					// The status is stored as its enum ordinal, so reordering the enum constants
					// changes what stored numbers mean.
					int status = info.getStatus().ordinal();
					HSLog.i("belrino", " broadcastreceiver 中 insertAndUpdateGmailstatus 执行");
					GmailContactStore.updatePresence(from, status, isVastPhone ? 1 : 0, account, values);
					// One broadcast is sent per queued status entry, not one per batch.
					CommonUtils.sendActionBroadcast(this, "status_change");
				}
			}
			GVoiceSettings.gtalkContacts.clear();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	// 只调用一次
	@Override
	public void onCreate() {
		// Must run before onStart, which reads preferences.
		preferences = new PrefsStore(this);

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// 已废弃
	@Override
	public void onStart(Intent intent, int startId) {
		HSLog.i("belrino", "service is onstart");
		account = preferences.getString("avatar");
		String contactNeedUpdate = preferences.getString("contact_need_update");
		HSLog.i("belrino", "vcard更新" + contactNeedUpdate);

		// When actually offline no background work runs, but account is still refreshed and
		// super.onStart still runs.
		if (!MeStatus.isActualOffline()) {
			TaskExecutor.getInstance().execute(new Runnable() {
				final DataUpdateService service;
				private final String needUpdate;

				{
					service = DataUpdateService.this;
					needUpdate = contactNeedUpdate;
				}

				@Override
				public void run() {
					// Either the stored "need" flag or a failure left by updateGtalkFriends
					// selects the full refresh.
					if (needUpdate.equals("need") || GVoiceSettings.gtalkConnected) {
						// 根据needUpdate的状态去处理
						service.flushPendingUpdates();
						// 更新联系人，缓存到数据库
						service.updateGtalkFriends();
						CommonUtils.sendActionBroadcast(service, "com.belrino.gvphone.updatecontact");

					} else {
						// 更新联系人列表，存储最新的联系人到数据库中
						service.syncGmailContacts();
						CommonUtils.sendActionBroadcast(service, "com.belrino.gvphone.updatecontact");
					}

					// Runs after either branch, with the account read at the start of this call.
					CommonUtils.saveContactAvatar(service.account);
					service.receiveSms2();
				}

			});
		}

		super.onStart(intent, startId);
	}
}
