package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.ChatMessage;
import com.belrino.tiger.api.ImageMessage;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Conversations and chats between Ann on the phone and Bob on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends TwoAccounts {

    /** The phone's microphone: what it hears ends up in the file being recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] VOICE = {1, 2, 3, 4};

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), VOICE);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void aTextReachesBobAndHisReplyShowsUnreadUntilItIsOpened() throws Exception {
        ActivityController<MultiMediaChatActivity> chat = Robolectric.buildActivity(MultiMediaChatActivity.class, chatWithBob()).setup();
        send(chat.get(), "Hi Bob");
        JSONObject received = await(1).getJSONObject(0);
        assertEquals("Hi Bob", received.getString("text"));
        assertEquals(ANN, received.getString("remote_number"));
        chat.pause().stop();

        as(bob, "message/send", new JSONObject().put("local_number", BOB).put("remote_number", ANN).put("route_type", "SIP_TO_SIP").put("text", "Hi Ann"));
        Activity threads = fromHome(R.id.iv_Messages);
        final ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        await(shows(list, "Bob Ray (1)"));
        list.performItemClick(null, 0, 0);
        Activity opened = next(threads);
        final ListView messages = (ListView) opened.findViewById(R.id.lv_sms_body);
        await(rows(messages, 2));
        assertTrue(messages.getHeight() > 0); // the banner below leaves the list its room
        assertEquals("Hi Ann", text(row(messages, 1), android.R.id.text1));
        await(shows(list, "Bob Ray"));
    }

    @Test
    public void aTextToANumberGoesOutAsAnSmsSignedWithTheSendersName() throws Exception {
        server.calls.setCredit(ann.getString("id"), 1.0);
        send(Screens.start(chatWith(CAROL, CallManager.CallType.SIP_TO_NUMBER)), "Hi Carol");
        final List<String> sms = new ArrayList<String>();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sms.addAll(server.takeSms(CAROL));
            }
        });
        assertEquals("Hi Carol\nSent by Ann Lee from Mo+", sms.get(0));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aVoiceNoteAndAPictureArriveAsFiles() throws Exception {
        Activity chat = Screens.start(chatWithBob());
        MessageButtonMenuView bar = (MessageButtonMenuView) chat.findViewById(R.id.ll_chat_input_bar);
        tap(bar.findViewById(R.id.iv_select_voice));
        bar.getIv_send_voice().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.getIv_send_voice().dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 1, 1, 0));
        JSONObject note = await(1).getJSONObject(0);
        assertEquals("AUDIO", note.getString("type"));
        assertArrayEquals(Microphone.VOICE, file(note.getString("file")));

        tap(bar.findViewById(R.id.iv_sms_type_select));
        tap(bar.findViewById(R.id.bt_albums));
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(app.getExternalFilesDir(null), "beach.png");
        FileOutputStream photo = new FileOutputStream(picked);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        photo.close();
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final View loading = chat.findViewById(R.id.pb_loading_process);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() != View.VISIBLE;
            }
        });
        tap(chat.findViewById(R.id.tv_send_or_save));
        JSONObject picture = await(2).getJSONObject(1);
        assertEquals("IMAGE", picture.getString("type"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), file(picture.getString("file")));
    }

    @Test
    public void aPictureFromBobIsFetchedIntoAFileOnThePhone() throws Exception {
        String file = as(bob, "file/upload", new JSONObject().put("data", "BQYH")).getString("file");
        as(bob, "message/send", new JSONObject().put("local_number", BOB).put("remote_number", ANN).put("route_type", "SIP_TO_SIP").put("type", "IMAGE").put("file", file));
        Activity threads = fromHome(R.id.iv_Messages);
        ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        await(shows(list, "Bob Ray (1)"));
        list.performItemClick(null, 0, 0);
        ListView messages = (ListView) next(threads).findViewById(R.id.lv_sms_body);
        await(rows(messages, 1));
        assertEquals("[image]", text(row(messages, 0), android.R.id.text1));
        ImageMessage picture = (ImageMessage) ((ChatMessage) messages.getAdapter().getItem(0)).getContent();
        assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(Paths.get(picture.getFilePath())));
    }

    @Test
    public void anEmptyMessageIsNotSentADraftSurvivesLeavingTheChatAndItsMenuCalls() throws Exception {
        Intent intent = chatWithBob();
        ActivityController<MultiMediaChatActivity> chat = Robolectric.buildActivity(MultiMediaChatActivity.class, intent).setup();
        send(chat.get(), "");
        assertEquals(0, TigerManager.getInstance().getMessageManager().loadThreads(false).size());
        ((EditText) chat.get().findViewById(R.id.et_sms_content)).setText("See you at");
        chat.pause().stop().destroy();
        Activity again = Screens.start(intent);
        assertEquals("See you at", ((EditText) again.findViewById(R.id.et_sms_content)).getText().toString());
        assertEquals(0, messages(bob).length());

        tap(again.findViewById(R.id.iv_sms_menu));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.belrino.moplusapp.call.CallActivity", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAConversationRemovesIt() throws Exception {
        server.addMessage(ann.getString("id"), BOB, "Call me");
        Activity threads = fromHome(R.id.iv_Messages);
        ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        await(shows(list, "Bob Ray (1)"));
        threads.onContextItemSelected(new RoboMenuItem(R.id.msg_menu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        await(rows(list, 0));
        assertEquals(0, messages(ann).length());
        assertEquals(0, TigerManager.getInstance().getMessageManager().loadThreads(false).size());
    }

    @Test
    public void aNewMessageGoesToTheContactPickedForIt() throws Exception {
        Activity threads = fromHome(R.id.iv_Messages);
        tap(threads.findViewById(R.id.iv_public_header_status));
        ActivityController<SendMessageActivity> compose = Robolectric.buildActivity(SendMessageActivity.class,
                shadowOf(threads).getNextStartedActivity()).setup();
        tap(compose.get().findViewById(R.id.iv_contact_find));
        Activity pick = next(compose.get());
        ListView contacts = (ListView) pick.findViewById(R.id.lv_contact_list);
        await(rows(contacts, 2));
        contacts.performItemClick(null, 0, 0);
        Activity info = next(pick);
        final ListView numbers = (ListView) info.findViewById(R.id.lv_contactinfo_number);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row(numbers, 0).findViewById(R.id.iv_info_status).getVisibility() == View.VISIBLE;
            }
        });
        numbers.performItemClick(null, 0, 0);
        compose.newIntent(shadowOf(info).getNextStartedActivity());
        final TextView to = (TextView) compose.get().findViewById(R.id.tv_sms_number);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Bob Ray".equals(to.getText().toString());
            }
        });
        send(compose.get(), "Lunch?");
        assertEquals("Lunch?", await(1).getJSONObject(0).getString("text"));
        assertEquals(MultiMediaChatActivity.class.getName(), shadowOf(compose.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The chat the contact screen's message button opens with Bob. */
    private Intent chatWithBob() {
        return chatWith(BOB, CallManager.CallType.SIP_TO_SIP);
    }

    private Intent chatWith(String number, CallManager.CallType route) {
        new MessageSender(app, "Contacts").sendMessage(number, route,
                TigerManager.getInstance().getContactManager().findContact(number, ContactManager.ContactLookupMode.BY_NUMBER));
        return shadowOf(app).getNextStartedActivity();
    }

    static void send(Activity screen, String text) {
        EditText input = (EditText) screen.findViewById(R.id.et_sms_content);
        input.setText(text);
        input.requestFocus();
        shadowOf(screen).setCurrentFocus(input);
        View send = ((MessageButtonMenuView) screen.findViewById(screen instanceof SendMessageActivity ? R.id.ll_buttonMenuView
                : R.id.ll_chat_input_bar)).getBt_sms_send();
        send.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Bob's messages on the server, once there are so many. */
    private JSONArray await(final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return messages(bob).length() == count;
            }
        });
        return messages(bob);
    }

    private JSONArray messages(JSONObject account) throws Exception {
        return as(account, "message/sync", new JSONObject()).getJSONArray("messages");
    }

    private byte[] file(String id) throws Exception {
        return java.util.Base64.getDecoder().decode(as(bob, "file/get", new JSONObject().put("file", id)).getString("data"));
    }

    private static Callable<Boolean> shows(final ListView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getCount() == 1 && text.equals(((TextView) row(list, 0)).getText().toString());
            }
        };
    }
}
