/*
 * Resolves a websocket server address from an HTTP director endpoint on a background thread, then
 * hands it back to the owning push connection. doInBackground fetches the first URI and takes the
 * address from a JSON body whose code is 0, or from the Location header of a 301 or 302. On any
 * other outcome it logs an analytics event and returns null. onPostExecute then either reports
 * failure through the application handler or calls connect again with the subprotocols, handler
 * and options the connection stored before starting the task.
 */
package com.tormerio.websocket;

import android.os.AsyncTask;

import com.tormerio.HSAnalytics.HSAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visits the Http director service and gets the websocket server address.
 */
class HttpRequestTask extends AsyncTask<String, Void, String> {
    /**
     * The owning connection. Its mWsSubprotocols, mRealWsHandler and mOptions fields are read only
     * after the fetch finishes, so they must be set before execute is called.
     */
    final WebSocketPushConnection connection;

    HttpRequestTask(WebSocketPushConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Runs off the main thread and uses only uri[0]. None of the catch branches sets
     * websocketServerURI, so any failure returns null.
     */
    protected String doInBackground(String... uri) {

        HttpClient client = new DefaultHttpClient();

        String websocketServerURI = null;

        HttpGet httpGet = new HttpGet(uri[0]);

        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered so it can be parsed as one JSON object such as
                // {"code":0,"data":{"url":...}}. A missing code, data or url raises JSONException,
                // which is caught below.
                response.getEntity().writeTo(out);
                out.close();
                JSONObject json = new JSONObject(out.toString());
                int returnCode = json.getInt("code");
                if (returnCode == 0) {
                    websocketServerURI = json.getJSONObject("data").getString("url");
                } else {
                    Map<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("Reason", "Director return error code, not 0.");
                    HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
                }
            } else {
                // On a 301 or 302, the Location value is used directly as the websocket address.
                if (statusLine.getStatusCode() == 301 || statusLine.getStatusCode() == 302) {
                    Header websocketServer =  response.getFirstHeader("Location");
                    if (websocketServer != null) {
                        websocketServerURI = websocketServer.getValue();
                    } else {
                        Map<String, String> dimensions = new HashMap<String, String>();
                        dimensions.put("Reason", "Director return SC_MOVED satus code, get null address from Location.");
                        HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
                    }
                } else {
                    // The body stream is closed before throwing. The IOException is caught by the
                    // branch below, which logs a second event carrying the reason phrase.
                    response.getEntity().getContent().close();
                    Map<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("Reason", "Director return error status code " + statusLine.getStatusCode());
                    HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
                    throw new IOException(statusLine.getReasonPhrase());
                }
            }
        } catch (ClientProtocolException exception) {
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("Reason", "Visit director with client protocol exception, error msg is: " + exception.getMessage());
            HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
        } catch (IOException exception) {
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("Reason", "Visit director with IO exception, error msg is: " + exception.getMessage());
            HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
        } catch (JSONException exception) {
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("Reason", "Visit director with JSON exception, error msg is: " + exception.getMessage());
            HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
        }

        return websocketServerURI;
    }

    /**
     * Runs on the main thread with the result of doInBackground. mRealWsHandler is checked for
     * null because connect may have been given no handler.
     */
    protected void onPostExecute(String websocketServerURI) {
        super.onPostExecute(websocketServerURI);
        if (websocketServerURI == null) {
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("Reason", "Director return null websocket url.");
            HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
            if (connection.mRealWsHandler != null)
                connection.mRealWsHandler.onClose(8, "director server return wrong websocket url.");
        } else {
            try {
                connection.connect(websocketServerURI, connection.mWsSubprotocols, connection.mRealWsHandler, connection.mOptions);
            } catch (WebSocketException exception) {
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("Reason", "Visit Websocket server failed,  error WebSocketException msg is: " + exception.getMessage());
                HSAnalytics.sharedAnalytics().logEvent("APlusClientFailed", dimensions);
                exception.printStackTrace();
                if (connection.mRealWsHandler != null)
                    connection.mRealWsHandler.onClose(2, "web server return wrong websocket server url.");
            }
        }
    }


}
