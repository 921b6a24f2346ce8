package com.belrino.moplusapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.ui.CreditAlertManager;
import com.belrino.tiger.api.Account2;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.MessageContent;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.contacts.api.IContactBase;

import java.util.ArrayList;

/** Starts calls and messages from a screen: from the account's number or address, to a number, account or contact. */
public class MessageSender {

    private final Context context;
    private final String source;

    public MessageSender(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    /** Calls a number through MoPlus and opens the call screen; an account with no number calls by Talk. */
    public void call(String number, IContactBase contact) {
        Account2 account = TigerManager.getInstance().getAccountService().getAccount();
        boolean talk = account != null && !account.hasSubAccount(Account2.AccountType.TEL);
        if (account == null || talk && !account.hasSubAccount(Account2.AccountType.GOOGLE)) {
            return;
        }
        Analytics.logEvent("Call_Started", "From", source);
        TigerManager.getInstance().getCallManager().makeCall(!talk ? CallManager.CallType.SIP_TO_NUMBER
                        : number.contains("@") ? CallManager.CallType.XMPP_TO_XMPP : CallManager.CallType.XMPP_TO_NUMBER,
                account.getSubAccounts(talk ? Account2.AccountType.GOOGLE : Account2.AccountType.TEL).get(0).getAddress(),
                NumberUtils.normalize(number));
        context.startActivity(new Intent().setClassName(context, "com.belrino.moplusapp.call.CallActivity")
                .putExtra("contact", contact).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void sendCall(String number, IContactBase contact) { call(number, contact); }

    public void placeCall(IContactBase contact) {
        call(TigerManager.getInstance().getContactManager().numbersOf(contact).get(0), contact);
    }

    /** Opens the chat with the number. */
    public void sendMessage(String number, CallManager.CallType routeType, IContactBase contact) {
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add(NumberUtils.normalize(number));
        context.startActivity(new Intent(context, MultiMediaChatActivity.class).putExtra("contact", contact)
                .putStringArrayListExtra("message_numbers", numbers).putExtra("route_type", routeType)
                .putExtra("remote_number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Sends a message; false when it could not be queued. */
    public boolean sendMessage(String localNumber, String remoteNumber, CallManager.CallType routeType, MessageContent content) {
        Analytics.logEvent("Message_Sent", "From", source);
        return TigerManager.getInstance().getMessageManager().send(localNumber, remoteNumber, routeType, content);
    }

    public boolean send(String localNumber, String remoteNumber, CallManager.CallType routeType, MessageContent content) {
        return sendMessage(localNumber, remoteNumber, routeType, content);
    }

    /** A SIP route about to be used: the number's channel is brought up if it is down. */
    public void prepare(CallManager.CallType routeType) {
        CallManager calls = TigerManager.getInstance().getCallManager();
        boolean sip = routeType == CallManager.CallType.SIP_TO_SIP || routeType == CallManager.CallType.SIP_TO_NUMBER;
        if (sip && calls.getStatus(CallManager.PhoneType.SIP_PHONE) == CallManager.AccountStatus.OFFLINE) {
            calls.setStatus(CallManager.PhoneType.SIP_PHONE, CallManager.AccountStatus.ONLINE);
        }
    }

    public void notifyTyping(CallManager.CallType routeType) { prepare(routeType); }

    /** The account ran out of credit: offer more. */
    public void handleNotEnoughCredit() {
        if (context instanceof Activity) {
            CreditAlertManager.getInstance().showCreditAlert((Activity) context, false);
        }
    }

    public void release() {
    }
}
