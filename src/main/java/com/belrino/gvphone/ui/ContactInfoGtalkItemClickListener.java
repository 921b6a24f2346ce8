/*
 * Handles a tap on a gtalk row using the row's bare_jid, acting according to the intent extras. An
 * sms extra opens SendMessageActivity and finishes both this screen and the contact list. An
 * init_add extra opens the favorites dialog. An invite_gtalk extra sends an account invite unless
 * the contact already passes isMonkeyUserById. With none of these, the address is tagged on the
 * menu buttons and the menu slides in. Nothing happens without extras, and an isFromCalling extra
 * skips the invite and menu branches.
 */
package com.belrino.gvphone.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.data.StatusConstants;

import java.util.HashMap;
import java.util.Map;

class ContactInfoGtalkItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final ContactInfoActivity activity;

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The cast expects getItem to return the cursor at the tapped row; bare_jid is read from
        // it.
        Cursor cur = (Cursor)activity.googleAdapter.getItem(position);
        String number = cur.getString(cur.getColumnIndex("bare_jid"));
        Bundle bundle = activity.getIntent().getExtras();
        if(bundle != null)
        {
            String sms = bundle.getString("sms");
            String content = bundle.getString("content");
            // sms and init_add are checked independently, so one tap can run both branches.
            if(sms != null)
            {
                activity.menuPanel.setVisibility(4);
                android.content.Intent intent = new Intent(activity, com.belrino.gvphone.ui.SendMessageActivity.class);
                if(content != null)
                    intent.putExtra("content", content);
                intent.putExtra("contact_name", activity.contactName);
                intent.putExtra("number", number);
                activity.startActivity(intent);
                activity.overridePendingTransition(0x10a0000, 0x10a0001);
                activity.finish();
                // ContactListActivity.instance must be non-null at this point.
                ContactListActivity.instance.finish();
            }
            String init_add = bundle.getString("init_add");
            if(init_add != null)
            {
                activity.menuPanel.setVisibility(4);
                activity.favoriteButton.setTag(number);
                activity.showFavoriteDialog();
            }
            String isFromCalling = bundle.getString("isFromCalling");
            if(isFromCalling == null)
            {
                String invite_gtalk = bundle.getString("invite_gtalk");
                if(invite_gtalk != null)
                {
                    activity.menuPanel.setVisibility(4);
                    // findContactId maps the address back to a contact id, which isMonkeyUserById
                    // then checks.
                    if(!ContactsHelper.isMonkeyUserById(ContactsHelper.findContactId(number, activity.avatarPath)))
                    {
                        AccountUtils.sendInvite(number, activity.avatarPath);
                        Map parameters = new HashMap();
                        parameters.put("From", "InviteFriends");
                        HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_WillSent", parameters);
                    } else
                    {
                        CommonUtils.showToast(String.format(activity.getResources().getString(R.string.invite_exist), new Object[] {
                            activity.contactName
                        }));
                    }
                } else
                if(sms == null && init_add == null && invite_gtalk == null)
                {
                    // Tagging all three buttons lets onClick and showFavoriteDialog act on this
                    // address.
                    activity.favoriteButton.setTag(number);
                    activity.messageButton.setTag(number);
                    activity.callButton.setTag(number);
                    Cursor favoriteCursor = StatusConstants.dbHelper.query("favorites", new String[] {
                        "type"
                    }, "number =? ", new String[] {
                        number
                    }, null, null, null);
                    if(favoriteCursor.moveToFirst())
                    {
                        int count = favoriteCursor.getCount();
                        // This matches showFavoriteDialog, which offers nothing once there are two
                        // or more favorites rows.
                        if(count >= 2)
                        {
                            activity.favoriteButton.setClickable(false);
                            activity.favoriteButton.setBackgroundResource(R.drawable.monkey_android_main_btn_star_disable);
                        }
                    }
                    favoriteCursor.close();
                    activity.menuPanel.setVisibility(0);
                    activity.clickCover.setVisibility(0);
                    activity.menuPanel.setAnimation(activity.slideAnimation);
                    activity.menuPanel.startAnimation(activity.slideAnimation);
                    // Lets the back key close this menu before it closes the screen.
                    activity.menuShown = true;
                }
            }
        }
    }

    ContactInfoGtalkItemClickListener(ContactInfoActivity activity)
    {
        super();
        this.activity = activity;
    }
}
