package com.belrino.moplusapp.setting;

import android.content.Context;

import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Looks up on the MoPlus server what calls to a number cost. */
public class RateTableProvider {

    private static final RateTableProvider instance = new RateTableProvider("call");

    private final String kind;

    RateTableProvider(String kind) {
        this.kind = kind;
    }

    public static RateTableProvider getInstance(Context context) {
        return instance;
    }

    /** The rate for the number, or null when the server knows none or can't be reached. */
    public CallingRateInfo findRate(String number) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TigerManager.getInstance().getConfig()
                    .getString(TigerConfig.ConfigKey.CSCF_PROXY) + "/rate/find").openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(new JSONObject().put("kind", kind).put("number", number).toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            JSONObject rate = new JSONObject(body.toString("UTF-8"));
            return rate.has("rate") ? new CallingRateInfo(rate.optString("region"), rate.getString("rate")) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
