/*
 * Binds the rows of an SMS conversation cursor to chat bubbles. newView picks the incoming or
 * outgoing layout from is_outgoing, fills a ChatViewHolder and records the row's number in the
 * shared address field. bindView then sets spinner and retry visibility for outgoing rows,
 * compares the timestamp with the previous row's to decide whether a date header shows, and sets
 * the body text. Because getView always passes a null convertView, newView runs before every
 * bindView, so address and the holder's layout match the row being bound. A failed send's retry
 * button opens showResendDialog, which resends through MessageUtils.
 */
package com.belrino.gvphone.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.contacts.MessageUtils;
import com.belrino.gvphone.ui.BaseActivity;

@SuppressLint("HandlerLeak")
public class SmsChatAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    /**
     * Read once from the "avatar" preference in the constructor and passed unchanged to every
     * resend.
     */
    String avatarPath;
    private PrefsStore prefs;
    /**
     * Overwritten by each newView call with that row's number column; bindView and the resend
     * dialog read it, which only matches the bound row because every bind follows its own newView.
     */
    String address;

    public SmsChatAdapter(Context context, Cursor c) {
        super(context, c);
        this.inflater = LayoutInflater.from(context);
        prefs = new PrefsStore(context);
        avatarPath = prefs.getString("avatar");
    }

    /**
     * The context must be a BaseActivity: the dialog is cast and added to its dialogs list before
     * showing, and any other Context throws ClassCastException.
     */
    final void showResendDialog(final Context context, final long contactID,
            final String theID, final String theBody, final String avatar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.setTitle(R.string.try_again).setMessage(
                R.string.again_content).setPositiveButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {

                    // The button labelled Cancel sits in the positive slot and only closes the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.try_again,
                new DialogInterface.OnClickListener() {

                    // Try-again sits in the negative slot and resends with the id, body and
                    // contact captured by bindView, plus whatever address holds when it is
                    // clicked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		MessageUtils.resendMessage(address, context, contactID, theID,
                                theBody, avatar);
                    }
                }).create();
		((BaseActivity) context).dialogs.add(alertDialog);
		alertDialog.show();
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // newView attached this holder; for incoming rows its retryButton and progressBar are
        // null, and only the outgoing branch below touches them.
        ChatViewHolder holder = (ChatViewHolder) view.getTag();

        int smsState = cursor.getInt(cursor.getColumnIndex("state"));
        final String theID = cursor
                .getString(cursor.getColumnIndex("_id"));
        final long contactID = cursor.getLong(cursor
                .getColumnIndex("contact_id"));
        final String theBody = cursor.getString(cursor.getColumnIndex("body"));
        int isOutgoing = cursor.getInt(cursor.getColumnIndex("is_outgoing"));
        // State 1 shows the spinner, 4 hides spinner and retry, and 3 shows retry only for
        // addresses without "@"; any other state keeps the visibilities newView set.
        if (isOutgoing == 1) {
            switch (smsState) {
                case 1:
                    HSLog.i("belrino", "正在发送");
                    holder.retryButton.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    HSLog.i("belrino", "已发送");
                    holder.retryButton.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    HSLog.i("belrino", "发送失败");
                    if (!address.contains("@")) {
                        holder.retryButton.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }
                    // The listener is attached even when the button stays hidden for "@"
                    // addresses, capturing this row's id, body and contact for the dialog.
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showResendDialog(context, contactID, theID, theBody, avatarPath);
                        }
                    });
                    break;
            }
        }

        // dateThen is local midnight at the start of today, found by zeroing the current time's
        // hour, minute and second.
        Time time = new Time();
        time.setToNow();
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        long dateThen = time.toMillis(false);
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String date = ContactsHelper.formatTimestamp(timestamp);
        // Messages from today (0 to 24 h after midnight) get a header only after a gap of at least
        // 20 minutes: at 10:00 with the previous message at 9:45 the 15-minute gap hides it, while
        // at 9:30 the 30-minute gap shows it.
        if (timestamp - dateThen < 86400000 && timestamp - dateThen > 0) {
            // moveToPrevious moves the adapter's cursor to the row above; false means this is the
            // first row.
            if (cursor.moveToPrevious()) {
                if ((timestamp - cursor.getLong(cursor
                        .getColumnIndex("timestamp"))) >= 20 * 60 * 1000) {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(date);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }
            } else {
                // The first row also shows both divider lines and a channel label: "GTalk Message"
                // for addresses containing "@", otherwise "Text Message".
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(date);
                holder.chatLine1.setVisibility(View.VISIBLE);
                holder.chatLine2.setVisibility(View.VISIBLE);
                holder.accountTypeText.setVisibility(View.VISIBLE);
                if (address.contains("@")) {
                    holder.accountTypeText.setText("GTalk Message");
                } else {
                    holder.accountTypeText.setText("Text Message");
                }
            }
        } else {
            // Older or future timestamps get a header only when ContactsHelper.isSameDay says the
            // previous row is on another day.
            if (cursor.moveToPrevious()) {
                if (!ContactsHelper.isSameDay(timestamp, cursor.getLong(cursor
                        .getColumnIndex("timestamp")))) {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(date);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(date);
                holder.chatLine1.setVisibility(View.VISIBLE);
                holder.chatLine2.setVisibility(View.VISIBLE);
                holder.accountTypeText.setVisibility(View.VISIBLE);
                if (address.contains("@")) {
                    holder.accountTypeText.setText("GTalk Message");
                } else {
                    holder.accountTypeText.setText("Text Message");
                }
            }
        }

        holder.contentText.setText(theBody);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view recycling: every row is inflated with the layout for its own direction
        return super.getView(position, null, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ChatViewHolder holder;
        View vi;
        // State is read here to set the first spinner and retry visibility of a fresh outgoing
        // view; bindView applies its own rules again afterwards.
        final int smsState = cursor.getInt(cursor.getColumnIndex("state"));
        final int isOutgoing = cursor
                .getInt(cursor.getColumnIndex("is_outgoing"));
        address = cursor.getString(cursor.getColumnIndex("number"));
        // is_outgoing 0 uses the incoming layout, which has no retry or progress widgets; any
        // other value uses the outgoing layout.
        if (isOutgoing == 0) {
            vi = inflater.inflate(R.layout.sms_body_item, null);
            holder = new ChatViewHolder();
            holder.chatLine1 = (ImageView) vi.findViewById(R.id.iv_chat_line1);
            holder.chatLine2 = (ImageView) vi.findViewById(R.id.iv_chat_line2);
            holder.accountTypeText = (TextView) vi.findViewById(R.id.tv_sms_accountType);
            holder.dateText = (TextView) vi.findViewById(R.id.tv_sms_date);
            holder.contentText = (TextView) vi.findViewById(R.id.tv_sms_content);
            vi.setTag(holder);
        } else {
            vi = inflater.inflate(R.layout.sms_body_item_re, null);
            holder = new ChatViewHolder();
            holder.dateText = (TextView) vi.findViewById(R.id.tv_sms_date);
            holder.retryButton = (ImageView) vi.findViewById(R.id.iv_sms_retry);
            holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_send_sms);
            // State 1 hides only retry, 4 hides both, and every other value hides only the
            // spinner.
            if (smsState == 1) {
                holder.retryButton.setVisibility(View.INVISIBLE);
            } else if (smsState == 4) {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.retryButton.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
            holder.contentText = (TextView) vi.findViewById(R.id.tv_sms_content);
            // Addresses without "@" get the alternate bubble drawable; "@" addresses keep the
            // layout's own background.
            if (!address.contains("@")) {
                holder.contentText.setBackgroundResource(R.drawable.monkey_android_chat_bubble2);
            }
            holder.chatLine1 = (ImageView) vi.findViewById(R.id.iv_chat_line1);
            holder.chatLine2 = (ImageView) vi.findViewById(R.id.iv_chat_line2);
            holder.accountTypeText = (TextView) vi.findViewById(R.id.tv_sms_accountType);
            vi.setTag(holder);
        }
        return vi;
    }

}
