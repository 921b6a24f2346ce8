package com.tormerio.commons.a;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP request posting JSON (obfuscated name); b() starts it, the callback hears the outcome on the main thread:
 * a failure when the server can't be reached, answers with an HTTP error, or refuses with an "error" in its JSON. */
public class a_2 {

    public interface b {
        void a(a_2 request);

        void a(a_2 request, com.tormerio.commons.f.d error);
    }

    private final String url;
    private final JSONObject body;
    private final b callback;

    public a_2(String url, JSONObject body, b callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public void b() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() >= 400) {
                        failure = "HTTP " + connection.getResponseCode();
                    } else {
                        java.util.Scanner reply = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                        failure = reply.hasNext() ? new JSONObject(reply.next()).optString("error", null) : null;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    failure = e.toString();
                } catch (org.json.JSONException e) {
                    failure = e.toString();
                }
                final String error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.a(a_2.this);
                        } else {
                            callback.a(a_2.this, new com.tormerio.commons.f.d(error));
                        }
                    }
                });
            }
        }).start();
    }
}
