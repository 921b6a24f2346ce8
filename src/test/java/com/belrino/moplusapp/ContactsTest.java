package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.contact.AddGtalkFriendActivity;
import com.belrino.moplusapp.favorite.FavContactInfoActivity;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.contacts.api.IContactBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Contacts, favourites and Talk friend requests, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends TwoAccounts {

    @Test
    public void theListMarksMoPlusUsersAndSearchFindsThem() throws Exception {
        Activity contacts = fromHome(R.id.iv_Contacts);
        ListView list = (ListView) contacts.findViewById(R.id.lv_contact_list);
        await(rows(list, 2));
        assertEquals("Bob Ray", text(row(list, 0), R.id.tv_contact_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_show_sta).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_show_sta).getVisibility());
        ((EditText) contacts.findViewById(R.id.et_search)).setText("carol");
        assertEquals(1, list.getCount());
        assertEquals("Carol Diaz", text(row(list, 0), R.id.tv_contact_name));
        ((EditText) contacts.findViewById(R.id.et_search)).setText("0102");
        assertEquals("Bob Ray", text(row(list, 0), R.id.tv_contact_name));
    }

    @Test
    public void aContactsDetailsCallAndMessageItAndItsStarPutsItInTheFavourites() throws Exception {
        Activity contacts = fromHome(R.id.iv_Contacts);
        ListView list = (ListView) contacts.findViewById(R.id.lv_contact_list);
        await(rows(list, 2));
        list.performItemClick(null, 0, 0);
        Activity info = next(contacts);
        assertEquals("Bob Ray", ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
        final ListView numbers = (ListView) info.findViewById(R.id.lv_contactinfo_number);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row(numbers, 0).findViewById(R.id.iv_info_status).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("(650) 555-0102", text(row(numbers, 0), R.id.tv_contact_item_number));

        tap(info.findViewById(R.id.iv_contact_call));
        assertEquals("com.belrino.moplusapp.call.CallActivity", shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        tap(info.findViewById(R.id.iv_contact_message));
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(MultiMediaChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("(650) 555-0102", chat.getStringExtra("remote_number"));
        assertEquals(CallManager.CallType.SIP_TO_SIP, chat.getSerializableExtra("route_type"));
        Activity opened = Screens.start(chat);
        MessagesTest.send(opened, "Hi Bob");
        await(rows((ListView) opened.findViewById(R.id.lv_sms_body), 1));

        tap(info.findViewById(R.id.iv_contact_favorites));
        assertTrue(addressBook.isStarred(bobInBook));
        GridView grid = (GridView) fromHome(R.id.iv_Favorites).findViewById(R.id.gv_favorites);
        await(rows(grid, 1));
        assertEquals("Bob Ray", ((TextView) row(grid, 0)).getText().toString());
    }

    @Test
    public void aFavouriteIsAddedFromTheListOpensToItsDetailsAndIsRemovedByALongPress() throws Exception {
        Activity favorites = fromHome(R.id.iv_Favorites);
        tap(favorites.findViewById(R.id.iv_init_add));
        Activity pick = next(favorites);
        ListView list = (ListView) pick.findViewById(R.id.lv_contact_list);
        await(rows(list, 2));
        list.performItemClick(null, 1, 1);
        assertTrue(pick.isFinishing());

        Screens.back(favorites);
        GridView grid = (GridView) favorites.findViewById(R.id.gv_favorites);
        await(rows(grid, 1));
        assertEquals(View.GONE, favorites.findViewById(R.id.rl_nofavorites).getVisibility());
        assertEquals("Carol Diaz", ((TextView) row(grid, 0)).getText().toString());
        grid.performItemClick(null, 0, 0);
        Intent info = shadowOf(favorites).getNextStartedActivity();
        assertEquals(FavContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Carol Diaz", ((IContactBase) info.getParcelableExtra("contact")).getDisplayName());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, grid.getCount());
        assertEquals(0, TigerManager.getInstance().getContactManager().getFavoriteContacts().size());
    }

    @Test
    public void eachFriendRequestOpensItsScreenOnceAndAcceptAddsTheFriend() throws Exception {
        for (String from : new String[]{"dan.ray@gmail.com", "eve.ray@gmail.com", "fay.ray@gmail.com"}) {
            server.addFriendRequest(ann.getString("id"), from);
        }
        Activity request = shown(Screens.launch(), AddGtalkFriendActivity.class);
        final String from = request.getIntent().getStringExtra("from");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.beadd, from), shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(request.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return TigerManager.getInstance().getContactManager().getContacts().size() == 1;
            }
        });
        assertEquals(from, TigerManager.getInstance().getContactManager().getContacts().get(0).getContactKey());
        Screens.follow(request); // the launch's syncs ran before the answer: the screens they opened show
        int asked = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            asked += app.getString(R.string.add_gtalk_friend_title).equals(String.valueOf(shadowOf(shown).getTitle())) ? 1 : 0;
        }
        assertEquals(3, asked);
        JSONObject friend = as(ann, "contact/sync", new JSONObject()).getJSONArray("friends").getJSONObject(0);
        assertEquals(from, friend.getString("address"));
        assertFalse(friend.getBoolean("user"));
    }
}
