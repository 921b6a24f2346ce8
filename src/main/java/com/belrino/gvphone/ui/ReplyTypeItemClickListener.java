/*
 * Applies the address picked in ReplyTypeDialog to ReplySmsActivity's static chat fields, then
 * signals its UI handler.
 */
package com.belrino.gvphone.ui;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.contacts.ContactsHelper;

import java.util.List;

class ReplyTypeItemClickListener implements AdapterView.OnItemClickListener {
    
    final ReplyTypeDialog dialog;
    
    private final List numbers;

    ReplyTypeItemClickListener(ReplyTypeDialog dialog, List numbers) {
        this.dialog = dialog;
        this.numbers = numbers;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes the same list the dialog built its rows from, so the third row gives
        // the third number.
        String num = (String) (numbers.get(position));
        ReplySmsActivity.chatAddress = num;
        DebugLog.w("belrino","chatUI selected="+ReplySmsActivity.chatAddress);
        ReplySmsActivity.chatAddressType = ContactsHelper.getNumberTypeLabel(dialog.activity,ReplySmsActivity.chatAddress);
        // The static fields are written before the message with what 0 is sent, so whatever
        // handles it sees the new address and type label; the dialog is closed last.
        Message message = ReplySmsActivity.uiHandler.obtainMessage();
        message.what = 0;
        ReplySmsActivity.uiHandler.sendMessage(message);
        dialog.dismiss();
    }
}
