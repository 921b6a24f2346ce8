/*
 * Reacts to a tap on one of the contact's phone numbers, read from the row's "data1" column, and
 * decides from the launching intent's extras what the tap means. An "sms" extra opens
 * SendMessageActivity with the number and closes the info and list screens. An "init_add" extra
 * opens the favorite dialog, and an "invite_gtalk" extra opens SendMessageActivity with invite
 * text. With none of these and no "isFromCalling", the number is tagged onto the action buttons
 * and the slide-in menu is shown.
 */
package com.belrino.gvphone.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belrino.gvphone.R;
import com.belrino.gvphone.data.StatusConstants;

class ContactInfoPhoneItemClickListener implements AdapterView.OnItemClickListener {
    final ContactInfoActivity activity;

    ContactInfoPhoneItemClickListener(ContactInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Cursor c = (Cursor) this.activity.numberAdapter.getItem(position);
        String number = c.getString(c.getColumnIndex("data1"));
        Bundle extras = this.activity.getIntent().getExtras();
        // Without extras the tap does nothing.
        if (extras != null) {
            String isSms = extras.getString("sms");
            String content = extras.getString("content");
            if (isSms != null) {
                // The values 4 and 0 are View.INVISIBLE and View.VISIBLE; the panel is hidden
                // before leaving for the compose screen.
                this.activity.menuPanel.setVisibility(4);
                Intent sms_intent = new Intent(this.activity, SendMessageActivity.class);
                if (content != null) {
                    sms_intent.putExtra("content", content);
                }
                sms_intent.putExtra("contact_name", this.activity.contactName);
                sms_intent.putExtra("number", number);
                this.activity.startActivity(sms_intent);
                this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                this.activity.finish();
                ContactListActivity.instance.finish();
            }
            // The checks are independent ifs, so this one still runs after the "sms" branch above
            // has finished the activity.
            String isFav = extras.getString("init_add");
            if (isFav != null) {
                this.activity.menuPanel.setVisibility(4);
                this.activity.favoriteButton.setTag(number);
                this.activity.showFavoriteDialog();
            }
            // A present "isFromCalling" extra skips both the invite path and the menu.
            String isFromCalllog = extras.getString("isFromCalling");
            if (isFromCalllog == null) {
                String isInvite = extras.getString("invite_gtalk");
                if (isInvite != null) {
                    this.activity.menuPanel.setVisibility(4);
                    Intent inviteIntent = new Intent(this.activity, SendMessageActivity.class);
                    inviteIntent.putExtra("invite_content", this.activity.inviteContent);
                    inviteIntent.putExtra("contact_name", this.activity.contactName);
                    inviteIntent.putExtra("number", number);
                    this.activity.startActivity(inviteIntent);
                    this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (isSms == null && isFav == null && isInvite == null) {
                    // The tapped number is stored as the tag of the call, message and favorite
                    // buttons.
                    this.activity.callButton.setTag(number);
                    this.activity.messageButton.setTag(number);
                    this.activity.favoriteButton.setTag(number);
                    // Counts the favorites rows for this number. For example, one row leaves the
                    // star clickable, while two rows disable it.
                    Cursor cursor = StatusConstants.dbHelper.query("favorites", new String[]{"type"}, "number =? ", new String[]{number}, null, null, null);
                    // Two entries mean the number is already both a call and a message favorite
                    if (cursor.moveToFirst() && cursor.getCount() >= 2) {
                        this.activity.favoriteButton.setClickable(false);
                        this.activity.favoriteButton.setBackgroundResource(R.drawable.monkey_android_main_btn_star_disable);
                    }
                    cursor.close();
                    // The touch cover and panel are made visible before the slide animation
                    // starts, and menuShown records that the menu is open.
                    this.activity.menuPanel.setVisibility(0);
                    this.activity.clickCover.setVisibility(0);
                    this.activity.menuPanel.setAnimation(this.activity.slideAnimation);
                    this.activity.menuPanel.startAnimation(this.activity.slideAnimation);
                    this.activity.menuShown = true;
                }
            }
        }
    }
}
