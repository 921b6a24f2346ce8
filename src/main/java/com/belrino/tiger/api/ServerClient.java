package com.belrino.tiger.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Talks JSON to the MoPlus servers named by the settings (the CSCF proxy, unless named); the signed-in account's token goes along. */
class ServerClient {

    private final TigerConfig config;
    private volatile String token;

    ServerClient(TigerConfig config) {
        this.config = config;
    }

    void setToken(String token) {
        this.token = token;
    }

    /** Posts one request; the answer's "error", if any, is the server's refusal. Throws when the server can't be reached. */
    JSONObject call(String operation, JSONObject args) throws IOException {
        return call(TigerConfig.ConfigKey.CSCF_PROXY, operation, args);
    }

    /** The same, to the server the setting names: the file proxy, the invitation service. */
    JSONObject call(TigerConfig.ConfigKey setting, String operation, JSONObject args) throws IOException {
        String server = config.getString(setting);
        if (server == null) {
            throw new IOException("no server configured");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + operation).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("X-Tiger-Token", token);
        }
        try {
            OutputStream out = connection.getOutputStream();
            out.write(args.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = in == null ? new byte[0] : read(in);
            return new JSONObject(body.length == 0 ? "{\"error\":\"HTTP " + code + "\"}" : new String(body, "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("bad answer: " + e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    /** All that the stream holds; the caller closes it. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }
}
