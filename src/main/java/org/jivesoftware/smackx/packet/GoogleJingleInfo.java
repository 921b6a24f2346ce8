/*
 * Holds STUN and relay server settings for a call and fills in relay credentials by querying the
 * relay host over HTTP. Callers must set the relay host and token through setRelayServer and
 * setRelayToken before requestRelayServer, because both are built into the request URL and
 * headers. The username, password and relay IP parsed from the reply are then read back through
 * the getters. setStunServer resolves the STUN host name when it is called, so it blocks on DNS.
 * Each successful lookup stores an elapsed-realtime timestamp on Data.Flurry. As an IQ it adds no
 * child XML.
 */
package org.jivesoftware.smackx.packet;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tormerio.chatlib.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.packet.IQ;

public class GoogleJingleInfo extends IQ
{
    private String mRelayHost;
    private String mRelayIP;
    private String mRelayPassword;
    /**
     * Stored by setRelayServer and returned by getRelayPort, but not part of the HTTP request,
     * which uses only mRelayHost.
     */
    private int mRelayPort;
    private String mRelayToken;
    private String mRelayUsername;
    private String mStunHost;
    private String mStunIP;
    private int mStunPort;

    /**
     * Sends a blocking HTTP GET to create_session on mRelayHost and parses the reply into relay
     * username, password and IP. Throws IOException on a failed request, a non-200 status, or a
     * missing entity or content stream. In every one of these cases the relay fields are left as
     * they were.
     */
    private void requestRelayServerBeforeBread()
        throws IOException
    {
        // The token is sent three times: as the whole query string and in both auth headers below.
        String url = "http://" + mRelayHost + "/create_session?" + mRelayToken;
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("X-Talk-Google-Relay-Auth", mRelayToken);
        httpget.setHeader("X-Google-Relay-Auth", mRelayToken);
        DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
        HttpParams httpparams = defaulthttpclient.getParams();
        // The connect timeout and the socket read timeout are each 30000 ms, so a stalled host
        // fails with an exception after about 30 seconds instead of hanging.
        HttpConnectionParams.setConnectionTimeout(httpparams, 30000);
        HttpConnectionParams.setSoTimeout(httpparams, 30000);
        HttpResponse httpresponse = defaulthttpclient.execute(httpget);
        HttpEntity httpentity = httpresponse.getEntity();
        // 0xc8 is HTTP 200; every other status, including redirects, is treated as failure.
        if (httpresponse.getStatusLine().getStatusCode() != 0xc8)
        {
            throw new IOException();
        }
        if (httpentity == null)
        {
            throw new IOException();
        }
        InputStream inputstream = httpentity.getContent();
        if (inputstream == null)
        {
            throw new IOException();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
        // The response consists of key=value lines
        String line;
        while ((line = reader.readLine()) != null)
        {
            // A line such as username=abc sets mRelayUsername to abc, and keys match
            // case-insensitively. A line with no '=', a value that itself contains '=' (three
            // parts), or an empty value such as password= (one part after split drops trailing
            // empties) is skipped.
            String[] parts = line.split("=");
            if (parts.length == 2)
            {
                if (parts[0].equalsIgnoreCase("username"))
                {
                    mRelayUsername = parts[1];
                } else
                if (parts[0].equalsIgnoreCase("password"))
                {
                    mRelayPassword = parts[1];
                } else
                if (parts[0].equalsIgnoreCase("relay.ip"))
                {
                    mRelayIP = parts[1];
                }
            }
        }
        // Reached once the whole body has been read. Keys missing from the reply leave their
        // fields unchanged, possibly null.
        Data.Flurry.GotRelayIPTime = SystemClock.elapsedRealtime();
    }

    /**
     * Always an empty string, so this IQ contributes no child element.
     */
    public String getChildElementXML()
    {
        StringBuilder stringbuilder = new StringBuilder();
        return stringbuilder.toString();
    }

    public String getRelayIP()
    {
        return mRelayIP;
    }

    public String getRelayPassword()
    {
        return mRelayPassword;
    }

    public int getRelayPort()
    {
        return mRelayPort;
    }

    public String getRelayUsername()
    {
        return mRelayUsername;
    }

    public String getStunIP()
    {
        return mStunIP;
    }

    public int getStunPort()
    {
        return this.mStunPort;
    }

    public String getmStunHost()
    {
        return mStunHost;
    }

    /**
     * Prints and swallows any IOException, so callers get no failure signal and must inspect the
     * getters afterwards.
     */
    public void requestRelayServer()
    {
        try
        {
            requestRelayServerBeforeBread();
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public void setRelayServer(String relayHost, int relayPort)
    {
        mRelayHost = relayHost;
        mRelayPort = relayPort;
    }

    public void setRelayToken(String relayToken)
    {
        mRelayToken = relayToken;
    }

    /**
     * Resolves the host and keeps the textual form of the first address. An unresolvable name
     * throws UnknownHostException after mStunHost and mStunPort have already been overwritten,
     * with no timestamp recorded.
     */
    public void setStunServer(String stunHost, int stunPort)
        throws UnknownHostException
    {
        mStunHost = stunHost;
        mStunPort = stunPort;
        InetAddress[] addresses = InetAddress.getAllByName(mStunHost);
        mStunIP = addresses[0].getHostAddress();
        // If the resolved text is empty, both the IP and the port are replaced by fixed fallback
        // values, overriding the stunPort argument with 3478.
        if (TextUtils.isEmpty(mStunIP))
        {
            mStunIP = "216.93.246.14";
            mStunPort = 3478;
        }
        Data.Flurry.GotStunIPTime = SystemClock.elapsedRealtime();
    }

    public void setmStunHost(String stunHost)
    {
        mStunHost = stunHost;
    }
}
