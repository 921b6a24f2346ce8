/*
 * Debug screen for the calling and messaging services. It shows the SIP presence status and
 * toggles it between online and offline, starts a contact delta refresh, resets an earn-credit
 * alert flag and shows that alert again, shows the push device token, and bulk-inserts generated
 * message records. The activity registers as the SIP presence listener in onCreate and unregisters
 * in onDestroy. Status callbacks are moved to the UI thread and applied through updateStatus.
 */
package com.belrino.moplusapp.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.ApplicationHolder;
import com.tormerio.app.framework.activity.HSActivity;
import com.tormerio.commons.utils.Logger;
import com.tormerio.contacts.provider.ContactsProvider;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ui.CreditAlertManager;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.CallManager.AccountStatus;
import com.belrino.tiger.api.CallManager.CallType;
import com.belrino.tiger.api.CallManager.PhoneType;
import com.belrino.tiger.api.CallManager.PresenceListener;
import com.belrino.tiger.api.GTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.Message2;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.message.MessageRecord;
import com.belrino.tiger.message.MessageStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class TestActivity extends HSActivity implements View.OnClickListener,
		PresenceListener {

	private CallManager sipClient;
	private Button registerButton;
	private TextView statusText;

	/**
	 * ONLINE offers "UnRegister" and OFFLINE offers "Register". CONNECTING disables the button so
	 * it cannot be toggled mid-connection, and any other status leaves the button as it was. The
	 * status name is always shown as text.
	 */
	private void updateStatus(AccountStatus sipAccountStatus) {
		switch (sipAccountStatus) {
		case ONLINE:
			registerButton.setEnabled(true);
			registerButton.setText("UnRegister");
			break;
		case OFFLINE:
			registerButton.setEnabled(true);
			registerButton.setText("Register");
			break;
		case CONNECTING:
			registerButton.setEnabled(false);
			break;
		default:
			break;
		}

		statusText.setText(sipAccountStatus.toString());
	}

	private void insertTestMessages() {
		Logger.debug("insert messsage start");

		// Provider queries and the 200 inserts run on a new background thread rather than the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> numbers = new ArrayList<String>();

				Account2 lionAccount = TigerManager.getInstance().getAccountService().getAccount();
				GTalkAccount gmailAccount = TigerManager.getInstance().getAccountService().getGmailAccount();
				// Both accounts are needed as the local peer; if either is missing, the whole
				// batch is skipped.
				if (lionAccount == null) {
					Logger.debug("lionAccount is null");
					return;
				}
				if (gmailAccount == null) {
					Logger.debug("gmailAccount is null");
					return;
				}
				
				ArrayList<HSContactContent> contactArray = ContactsProvider
						.getInstance().getContactContents(0);
				// The device contacts' values form the pool of random remote numbers; with none,
				// nothing is inserted.
				if (!contactArray.isEmpty()) {
					for (HSContactContent content : contactArray) {
						numbers.add(content.getValue());
					}
				} else {
					Logger.debug("contact is null");
					return;
				}

				List<IContactBase> gmailContactList = TigerManager.getInstance().getContactManager()
						.getContacts();
				List<String> gmailList = new ArrayList<String>();
				for (IContactBase gmailContact : gmailContactList) {
					// Every contact from the contact manager is cast to IGmailContact, so all of
					// them must be of that type.
					gmailList.add(((IGmailContact) gmailContact).getAccount());
				}

				// peer is declared outside the loop, so a SIP iteration whose account has neither
				// identity keeps the peer from the previous XMPP iteration.
				String peer = null;
				Random random = new Random();
				// Each of the 100 iterations writes two records, 200 in all: even i gives 50 XMPP
				// pairs and odd i gives 50 SIP pairs.
				for (int i = 0; i < 100; i++) {
					String phoneNum = numbers.get(random.nextInt(numbers
							.size()));
					PhoneType accountType;
					CallType callType;

					if (i % 2 == 1) {
						// insert sip message
						accountType = PhoneType.SIP_PHONE;
						callType = CallType.SIP_TO_SIP;

						if (lionAccount.hasIdentity(Account2.AccountType.TEL)) {
							peer = ((Account2.Identity) lionAccount.getIdentities(Account2.AccountType.TEL).get(0)).getAddress();
						}
						// When both identities exist, the GOOGLE address wins because it is
						// assigned last.
						if (lionAccount.hasIdentity(Account2.AccountType.GOOGLE)) {
							peer = ((Account2.Identity) lionAccount.getIdentities(Account2.AccountType
									.GOOGLE).get(0)).getAddress();
						}
					} else {
						// insert xmpp message
						accountType = PhoneType.XMPP_PHONE;
						callType = CallType.XMPP_TO_XMPP;

						peer = gmailAccount.getAccountName();
						// With no gmail contacts, the XMPP record keeps the randomly chosen phone
						// contact value as its remote party.
						if (!gmailList.isEmpty()) {
							phoneNum = gmailList.get(random.nextInt(gmailList
									.size()));
						}
					}

					// A null ends the whole run here, so the remaining iterations are not
					// inserted.
					if (peer == null || phoneNum == null) {
						return;
					}
					
					String sendMsgID = MessageContent.IdGenerator.generate(UUID
							.randomUUID().toString());

					// send record
					MessageRecord messageRecord = new MessageRecord(
							accountType, callType, peer, phoneNum, sendMsgID,
							true, Message2.MessageEvent.SUCCESS, 0);
					// The timestamp is moved back a random 0 to 29 whole days; for example, 5
					// gives 5*24*60*60*1000 = 432,000,000 ms earlier. The 1000L makes the product
					// long.
					messageRecord.setTimestamp(System.currentTimeMillis()
							- random.nextInt(30) * 24 * 60 * 60 * 1000L);
					MessageStore.getInstance().insert(messageRecord);

					// receiver record
					String receiveMsgID = MessageContent.IdGenerator.generate(UUID
							.randomUUID().toString());
					// The mirror record swaps peer and phoneNum and passes false where the first
					// record passed true, with its own new message id and random timestamp.
					messageRecord = new MessageRecord(accountType, callType,
							phoneNum, peer, receiveMsgID, false,
							Message2.MessageEvent.SUCCESS, 0);
					messageRecord.setTimestamp(System.currentTimeMillis()
							- random.nextInt(30) * 24 * 60 * 60 * 1000L);

					MessageStore.getInstance().insert(messageRecord);
				}

				Logger.debug("insert messsage end");
			}
		}).start();

	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_test);

		sipClient = TigerManager.getInstance().getCallManager();
		statusText = (TextView) findViewById(R.id.tv_online_status);
		registerButton = (Button) findViewById(R.id.bt_sip_unregister);
		findViewById(R.id.bt_testMessage).setOnClickListener(this);
		registerButton.setOnClickListener(this);
		statusText.setOnClickListener(this);
		findViewById(R.id.bt_getDelta).setOnClickListener(this);

		// The listener is registered before the current status is read, and that status sets the
		// initial button state.
		sipClient.addListener(PhoneType.SIP_PHONE, this);
		updateStatus(sipClient.getStatus(PhoneType.SIP_PHONE));

		findViewById(R.id.bt_reset_buttelin).setOnClickListener(this);
		findViewById(R.id.bt_show_buy_one_get_one).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_device_token))
				.setText(com.tormerio.app.push.PushManager.getDeviceToken());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate so status callbacks stop after destruction.
		sipClient.removeListener(PhoneType.SIP_PHONE, this);
	}

	@Override
	public void onStatusChanged(final AccountStatus sipAccountStatus,
			AccountStatus gmailAccountStatus, int reason) {
		// Only the SIP status is used; the gmail status and reason are ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateStatus(sipAccountStatus);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.bt_sip_unregister) {
			AccountStatus sipAccountStatus = sipClient
					.getStatus(PhoneType.SIP_PHONE);
			// Any status other than ONLINE or OFFLINE, such as CONNECTING, makes the tap do
			// nothing.
			if (AccountStatus.ONLINE == sipAccountStatus) {
				sipClient.setStatus(PhoneType.SIP_PHONE,
						AccountStatus.OFFLINE);
			} else if (AccountStatus.OFFLINE == sipAccountStatus) {
				sipClient.setStatus(PhoneType.SIP_PHONE,
						AccountStatus.ONLINE);
			}
		} else if (i == R.id.bt_getDelta) {
			TigerManager.getInstance().getContactManager().refreshDelta();
			Toast.makeText(getApplicationContext(), "start reflesh delta...",
					Toast.LENGTH_SHORT).show();
		} else if (i == R.id.bt_testMessage) {
			insertTestMessages();
		} else if (i == R.id.bt_show_buy_one_get_one) {

		} else if (i == R.id.bt_reset_buttelin) {
			// Writes an empty string to the alert-shown key in the preferences file named after
			// the package (mode 0 is MODE_PRIVATE), then asks CreditAlertManager to show the
			// earn-credit alert.
			getSharedPreferences(
					ApplicationHolder.getContext()
							.getPackageName(), 0)
					.edit()
					.putString(
							"google_unavailable_earn_credit_alert_was_shown",
							"").commit();
			CreditAlertManager.getInstance().showEarnCreditAlert(this, false);
		}
	}
}
