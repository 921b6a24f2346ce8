/*
 * Static helpers that show alert dialogs, draw presence icons and avatars, and log out. Every
 * dialog method casts its Context to BaseActivity and adds the dialog to that activity's dialogs
 * list before showing it, so a non-BaseActivity context throws ClassCastException. Presence is
 * read from the "gmail_contacts" table through StatusConstants.dbHelper, keyed by bare jid and the
 * account id from AccountUtils.getAccountId. Avatars go through TaskExecutor and the shared
 * GVoiceSettings.imageCache. Button actions live in small DialogInterface.OnClickListener classes
 * in this package.
 */
package com.belrino.gvphone.contacts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.BaseActivity;
import com.belrino.gvphone.ui.ReplySmsActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AlertHelper {
    /**
     * The positive slot holds "later", which only dismisses; the negative slot holds "set up now",
     * which opens the guide screen.
     */
    public static void showFreeCallSetupDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.need_update_voice)
                .setPositiveButton(R.string.later, new FreeCallLaterListener())
                .setNegativeButton(R.string.setup_now, new FreeCallSetupClickListener(context));
        AlertDialog dialog = builder.create();
        ((BaseActivity) context).dialogs.add(dialog);
        dialog.show();
        // This event is logged as soon as the dialog shows, before and regardless of any button
        // press.
        HSAnalytics.sharedAnalytics().logEvent("Alerts_FreeCallSetup_Viewed");
        HSLog.d("ihsflurry", "Alerts_FreeCallSetup_Viewed = ");
    }

    /**
     * The notification argument is a string resource id used directly as the message.
     */
    public static void showGoOnlineDialog(Context context, int notification) {
        // The prefs object is handed to the go-online listener, which writes the new status
        // through it when the button is clicked.
        PrefsStore prefs = new PrefsStore(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(notification)
                .setPositiveButton(R.string.Cancel, new CancelDialogListener())
                .setNegativeButton(R.string.go_online, new GoOnlineClickListener(prefs));
        AlertDialog dialog = builder.create();
        ((BaseActivity) context).dialogs.add(dialog);
        dialog.show();
    }

    public static void showOfflineDialog(Context context, String display) {
        String message = context.getResources().getString(R.string.offline_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The display name comes before the resource text with one space between, so "Ann" gives
        // "Ann " followed by the offline text.
        builder.setMessage(display + " " + message)
                .setNegativeButton(R.string.ok, new OkDialogListener());
        AlertDialog dialog = builder.create();
        ((BaseActivity) context).dialogs.add(dialog);
        dialog.show();
    }

    /**
     * Shows a dialog only when a presence row exists for this jid and account, its status is
     * offline, and ReplySmsActivity is the top activity. Users for whom isMonkeyUserById is false
     * get the invite dialog; the others get the offline notice. With no row, or any other status,
     * nothing is shown, but the analytics event is still logged.
     */
    public static void showInviteIfOffline(Context context, String jid, long userId, String account) {
        String display = ContactsHelper.getDisplayNameById(userId);
        HSAnalytics.sharedAnalytics().logEvent("FirstMessageToUser_Sent");
        HSLog.d("ihsflurry", "FirstMessageToUser_Sent = ");
        String message_invite = context.getResources().getString(R.string.invite_1);
        // The display name is passed three times, once for each format argument the invite string
        // may use.
        String message = String.format(message_invite, display, display, display);
        Cursor cursor = StatusConstants.dbHelper.query("gmail_contacts",
                new String[] { "presence_status" }, "bare_jid=? and account_id=?", new String[] {
                        jid, String.valueOf(AccountUtils.getAccountId(account, 1)) }, null, null, null);
        // This default is never read when the query returns no row, because every later check is
        // inside the moveToFirst branch.
        int status = StatusConstants.statusOffline;
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex("presence_status"));
            if (status == StatusConstants.statusOffline) {
                String topActivity = CommonUtils.getTopActivityClassName(context);
                // The top activity name is compared by suffix against the simple class name, so a
                // fully qualified name still matches.
                if (topActivity.endsWith(ReplySmsActivity.class.getSimpleName())) {
                    if (!ContactsHelper.isMonkeyUserById(userId)) {
                        showInviteDialog(context, account, jid, message);
                    } else {
                        showOfflineDialog(context, display);
                    }
                }
            }
        }
        // The cursor is closed after any dialog has been built, since those dialogs need nothing
        // from it.
        cursor.close();
        HSAnalytics.sharedAnalytics().logEvent("FirstMessageToUser_Sent");
        HSLog.d("ihsflurry", "FirstMessageToUser_Sent = ");
    }

    public static void showInviteDialog(Context context, String account, String jid,
            String message_invite) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message_invite)
                .setPositiveButton(R.string.later, new LaterDialogListener())
                .setNegativeButton(R.string.invite_now, new InviteNowClickListener(jid, account));
        AlertDialog dialog = builder.create();
        ((BaseActivity) context).dialogs.add(dialog);
        dialog.show();
    }

    /**
     * CONNECTING changes the text and hides the icon with GONE, so it takes no layout space; any
     * value without a case leaves both views as they were.
     */
    public static void updateStatusView(ImageView imgView, TextView status) {
        switch (MeStatus.MyStatus) {
        case BUSY:
            status.setText(R.string.Busy);
            imgView.setVisibility(View.VISIBLE);
            imgView.setBackgroundResource(R.drawable.monkey_android_main_status_call_donotdisturb);
            break;
        case OFFLINE:
            status.setText(R.string.Offline);
            imgView.setVisibility(View.VISIBLE);
            imgView.setBackgroundResource(R.drawable.monkey_android_main_status_call_offline);
            break;
        case ONLINE:
            status.setText(R.string.Online);
            imgView.setVisibility(View.VISIBLE);
            imgView.setBackgroundResource(R.drawable.monkey_android_main_status_call_online);
            break;
        case CONNECTING:
            status.setText(R.string.LoginConnecting);
            imgView.setVisibility(View.GONE);
            break;
        default:
            break;

        }
    }

    public static void updateContactStatusIcon(ImageView imgView, String jid, String account) {
        // A jid without "@" hides the icon and skips the database query.
        if (jid.contains("@")) {
            StatusInfo statusInfo = Data.Global.statusMap.get(jid);
            // When no StatusInfo is cached for the jid, the contact is treated as callable.
            boolean canCall = statusInfo != null ? statusInfo.isBeCanCall() : true;
            imgView.setVisibility(View.VISIBLE);
            // Stays offline when no row matches; the value is then used as an index, so stored
            // statuses must fall within both icon arrays.
            int presenceStatus = StatusConstants.statusOffline;

            Cursor cursor = StatusConstants.dbHelper.query("gmail_contacts",
                    new String[] { "presence_status" }, "bare_jid=? and account_id=?",
                    new String[] { jid, String.valueOf(AccountUtils.getAccountId(account, 1)) }, null,
                    null, null);

            if (cursor.moveToFirst()) {
                // Column 0 is presence_status, the only column in the projection.
                presenceStatus = cursor.getInt(0);
            }

            cursor.close();
            // Example: no cached StatusInfo and a stored status of offline gives
            // onlineStatusIcons[statusOffline].
            if (canCall) {
                imgView.setImageResource(GVoiceSettings.onlineStatusIcons[presenceStatus]);
            } else {
                imgView.setImageResource(GVoiceSettings.onlineStatusNoCallIcons[presenceStatus]);
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    /**
     * Online, away and busy each pick a callable or non-callable drawable; offline and any other
     * value make the view INVISIBLE, which keeps its layout space, unlike GONE.
     */
    public static void setStatusIcon(ImageView statusView, boolean cancall, int status) {
        if (status == StatusConstants.statusOnline) {
            statusView.setVisibility(View.VISIBLE);
            if (cancall) {

                statusView.setImageResource(R.drawable.monkey_android_main_status_call_online);
            } else {

                statusView.setImageResource(R.drawable.monkey_android_main_online_nocall);
            }
        } else if (status == StatusConstants.statusAway) {
            statusView.setVisibility(View.VISIBLE);
            if (cancall) {

                statusView.setImageResource(R.drawable.monkey_android_main_away);
            } else {

                statusView.setImageResource(R.drawable.monkey_android_main_away_nocall);
            }
        } else if (status == StatusConstants.statusBusy) {
            statusView.setVisibility(View.VISIBLE);
            if (cancall) {

                statusView.setImageResource(R.drawable.monkey_android_main_status_call_donotdisturb);
            } else {

                statusView.setImageResource(R.drawable.monkey_android_main_busy_nocall);
            }
        } else if (status == StatusConstants.statusOffline) {
            statusView.setVisibility(View.INVISIBLE);
        } else {

            statusView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With no cache, the image is cleared. On a cache miss for a callable contact, the photo is
     * loaded through AvatarLoadTask and the caller waits on the Future. A cache hit is shown
     * directly. A miss for a contact who cannot be called gets no image.
     */
    public static void loadAvatar(ImageView imgView, boolean canCall, long userId) {
        // load avatars
        if (GVoiceSettings.imageCache == null) {
            imgView.setImageBitmap(null);
            return;
        }
        if (GVoiceSettings.imageCache.get(Long.valueOf(userId)) == null && canCall) {
            Future<Bitmap> bitmapFuture = TaskExecutor.getInstance().submit(new AvatarLoadTask(userId));
            try {
                // get() blocks the calling thread until the task on the executor finishes.
                Bitmap bitmap = bitmapFuture.get();
                // Only non-null bitmaps are cached, so a contact without a photo is queried again
                // on the next call.
                if (bitmap != null) {
                    GVoiceSettings.imageCache.put(Long.valueOf(userId), bitmap);
                }
                // The view is set even when the bitmap is null. If the wait is interrupted or the
                // task throws, the view keeps its previous image.
                imgView.setImageBitmap(bitmap);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else if (GVoiceSettings.imageCache.get(Long.valueOf(userId)) != null) {
            imgView.setImageBitmap((Bitmap) GVoiceSettings.imageCache.get(Long.valueOf(userId)));
        } else {
            imgView.setImageBitmap(null);
        }
    }

    /**
     * LogoutTask runs asynchronously on the executor, while the flag and status fields below are
     * reset at once on the calling thread, possibly before the logout steps finish.
     */
    public static void logout(String gvTokenAcct) {
        TaskExecutor.getInstance().execute(new LogoutTask());

        clearFirstLoginFlag(gvTokenAcct);
        GVoiceSettings.statusText = null;
        GVoiceSettings.selectedPresence = 0;
    }

    public static void showFreeMessageSetupDialog(Context context, String gvTokenAcct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.free_message_set)
                .setPositiveButton(R.string.later, new FreeMessageLaterListener())
                .setNegativeButton(R.string.setup_now, new FreeMessageSetupClickListener(context));
        AlertDialog dialog = builder.create();
        ((BaseActivity) context).dialogs.add(dialog);
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        // The account level picks the AccountType parameter: the primary level, then the
        // intermediate level, and "Unknown" for any other level.
        if (AccountUtils.getAccountLevel(gvTokenAcct) == GVoiceSettings.levelPrimary) {
            params.put("AccountType", "Gtalk");
        } else if (AccountUtils.getAccountLevel(gvTokenAcct) == GVoiceSettings.levelIntermediate) {
            params.put("AccountType", "FreeCall");
        } else {
            params.put("AccountType", "Unknown");
        }
        HSAnalytics.sharedAnalytics().logEvent("Alerts_FreeMessageSetup_Viewed", params);
        HSLog.d("ihsflurry", "Alerts_FreeMessageSetup_Viewed = " + params.toString());
    }

    /**
     * Reads the accounts row for this account and, only when account_first_login is 1, writes 0
     * back; a missing row or any other value means no write.
     */
    public static void clearFirstLoginFlag(String gvTokenAcct) {
        int firstLogin = 0;
        String tableName = "accounts";
        Cursor c = StatusConstants.dbHelper.query(tableName, null, "account=? ",
                new String[] { gvTokenAcct }, null, null, null);
        if (c.moveToFirst()) {
            firstLogin = c.getInt(c.getColumnIndex("account_first_login"));
            if (firstLogin == 1) {
                ContentValues map = new ContentValues();
                map.put("account_first_login", 0);
                StatusConstants.dbHelper.update("accounts", map, "account=?",
                        new String[] { gvTokenAcct }, null);
            }
        }
        c.close();
    }
}
