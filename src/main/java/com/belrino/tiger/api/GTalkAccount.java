package com.belrino.tiger.api;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import org.json.JSONObject;

/** The Google Talk side of the account: its address, names, level, signature and avatar. */
public class GTalkAccount {

    public enum AccountLevel {
        UNKNOWN_LEVEL, GTALK_CALL_MSG, GTALK_AND_GVOICE_CALL, GTALK_AND_GVOICE_CALL_MSG
    }

    private final JSONObject json;

    GTalkAccount(JSONObject json) {
        this.json = json;
    }

    public AccountLevel getAccountLevel() {
        try {
            return AccountLevel.valueOf(json.optString("level", AccountLevel.UNKNOWN_LEVEL.name()));
        } catch (IllegalArgumentException e) {
            return AccountLevel.UNKNOWN_LEVEL;
        }
    }

    public AccountLevel getLevel() { return getAccountLevel(); }

    public String getAccountName() {
        return json.optString("address");
    }

    public String getUserName() { return getAccountName(); }

    public String getJid() { return getAccountName(); }

    public String getDisplayName() {
        return json.optString("display_name", null);
    }

    public String getName() { return getDisplayName(); }

    public String getSignature() {
        return json.optString("signature", "");
    }

    /** Sets the status text other Talk clients see; the server keeps it. */
    public void setSignature(String signature) {
        try {
            json.put("signature", signature);
        } catch (org.json.JSONException e) {
            return;
        }
        TigerManager.getInstance().getAccountService().saveName("signature", signature);
    }

    public void loadAvatar(ImageView view) {
        String avatar = json.optString("avatar", null);
        if (avatar != null) {
            byte[] data = Base64.decode(avatar, Base64.DEFAULT);
            view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }
}
