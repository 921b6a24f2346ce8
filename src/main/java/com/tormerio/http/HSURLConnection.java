/*
 * Runs one HTTP GET or POST on a background daemon thread and reports the outcome to an optional
 * HSURLConnectionListener. Callers set timeouts, headers, credentials, TLS factories and redirect
 * flags through setters, then call a public start overload. The private start uses
 * HttpURLConnection on Gingerbread and later, or the Apache DefaultHttpClient on older releases.
 * Both paths store the status code and, for a 200 reply, a body stream in fields that
 * getResponseCode and getData read back. Several settings go to static HttpURLConnection and
 * HttpsURLConnection defaults, so they affect other connections in the same process.
 */
package com.tormerio.http;

import android.os.Build;

import com.tormerio.util.HSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HSURLConnection {
    private String method;
    private String postParameters;
    private Thread mThread;
    private FileNameMap mimemap;
    /**
     * Instance-level redirect flag, read by both request paths; bServerRedirecting instead sets
     * the process-wide default, and only in the HttpURLConnection path.
     */
    private boolean bRedirecting;
    private boolean bServerRedirecting;
    /**
     * Raw header map filled by setRequestProperty; keys and values are cast to String when sent,
     * and only the HttpURLConnection path applies them.
     */
    private Map requestProperty;
    private boolean ballowinput;
    private boolean buseCaches;

    private String user;
    private String passwd;
    private AuthScope authscope;
    private Credentials credentials;
    private HSURLConnectionListener listener;
    private String userAgent;

    private javax.net.ssl.SSLSocketFactory sslSocketFactory;
    private SSLSocketFactory apacheSSLSocketFactory;
    private HostnameVerifier hv;
    /**
     * Body of the last 200 reply, null otherwise; start clears it before each request so an older
     * body is not returned.
     */
    private InputStream sin = null;
    /**
     * Stays -1 until a response arrives and is not reset between starts, so a later failed request
     * can leave an earlier code visible.
     */
    private int responseCode = -1;
    private int lConnectionTimeout = 20000;
    private int lReadTimeout=15000;
    /**
     * Zero or negative keeps the Apache default buffer size.
     */
    private int socketBuffer;

    public HSURLConnection() {
        this.listener=null;
    }

    public HSURLConnection(HSURLConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Non-positive timeouts are rewritten in the fields themselves, so after setReadTimeout(0) and
     * one Apache request, lReadTimeout holds 15000 for later requests too.
     */
    private HttpParams getApacheParams() {
        HttpParams hp = new BasicHttpParams();
        if (lConnectionTimeout <= 0) {
            lConnectionTimeout = 20000;
        }
        HttpConnectionParams.setConnectionTimeout(hp, lConnectionTimeout);
        if (lReadTimeout <= 0) {
            lReadTimeout = 15000;
        }
        HttpConnectionParams.setSoTimeout(hp, lReadTimeout);
        if (socketBuffer > 0) {
            HttpConnectionParams.setSocketBufferSize(hp, socketBuffer);

        }
        HttpClientParams.setRedirecting(hp, this.bRedirecting);
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(hp, userAgent);
        }
        return hp;
    }

    /**
     * Shared by every public start overload; the connectTimeout argument is not read here, because
     * the lConnectionTimeout field is used instead.
     */
    private void start(final String url, int connectTimeout, String user, String passwd) {
        sin = null;
        // A null url is reported on the caller's thread, and no worker is started.
        if (url == null) {
            if (listener != null)
                listener.hsurlConnectionFailed(this, new Exception("null url address"));
            return;
        }
        // Null user or password keep the values stored earlier by setUserPasswd or a previous
        // start.
        if (user != null) {
            this.user = user;
        }
        if (passwd != null) {
            this.passwd = passwd;
        }
        // Each call creates a new worker and mThread keeps only the newest, so cancel reaches only
        // that one; listener callbacks run on this worker thread.
        this.mThread = new Thread() {
            public void run()
            {
                super.run();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {                	
                    HSLog.d("ihsurlcon", "use urlconnection, sdk is " + Build.VERSION.SDK_INT);

                    startURLConnection(url);
                }else {
                    HSLog.d("ihsurlcon", "use apache httpclient, sdk is " + Build.VERSION.SDK_INT);
                    startHttpClient(url);
                }
                
            }
        };
        // Daemon, so a pending request does not keep the JVM alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Reports results like startURLConnection: the status goes to responseCode, the body to sin
     * only for 200, the finish callback fires for any status and the failure callback on
     * exceptions.
     */
    final void startHttpClient(final String url) {


        HttpParams params = getApacheParams();
        DefaultHttpClient client = null;
        if (url.startsWith("https:")) {
            // Turns off the Expect: 100-continue handshake, so a POST body is sent without waiting
            // for an interim reply.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            if (this.apacheSSLSocketFactory != null) {
                schemeRegistry.register(new Scheme("https", apacheSSLSocketFactory, 443));
            } else {
                // Fallback uses MySSLSocketFactory over a KeyStore of the platform's default type;
                // if either throws, the failure is reported and no request is sent.
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    schemeRegistry.register(new Scheme("https", new MySSLSocketFactory(
                            trustStore), 443));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.hsurlConnectionFailed(this, e);
                    }
                    return;
                }
            }
            // A custom scheme registry needs its own connection manager; plain http skips this and
            // uses the client's default registry.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
                    schemeRegistry);
            client = new DefaultHttpClient(cm, params);
        } else {
            client = new DefaultHttpClient(params);
        }
        // An explicit scope and credentials pair wins; otherwise a user name alone is offered for
        // any host, realm and scheme, with a password that may be null.
        if (this.authscope != null && this.credentials != null) {
            client.getCredentialsProvider().setCredentials(this.authscope, this.credentials);
        } else if (user != null) {
            client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(user, passwd));
        }

        try {
            HttpUriRequest httpUrl;
            HttpResponse httpResp;

            // Only a method equal to "post", ignoring case, sends POST, with postParameters as a
            // string entity when set; any other value, including null, sends GET.
            if (method != null && method.equalsIgnoreCase("post")) {
                HttpPost postmethod = new HttpPost(url);
                httpUrl = postmethod;
                if (postParameters != null)
                    postmethod.setEntity(new StringEntity(postParameters));
            } else {
                httpUrl = new HttpGet(url);
            }

            httpResp = client.execute(httpUrl);
            if (this.buseCaches) {
                httpResp.addHeader("Cache-Control", "no-cache");
            }
            StatusLine statusLine = httpResp.getStatusLine();
            responseCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK == responseCode) {
                HttpEntity entity = httpResp.getEntity();
                // Here sin is the live entity stream, not a buffered copy, so the caller reads the
                // body from the network.
                sin = entity.getContent();
            }
            if (listener != null) {
                listener.hsurlConnectionDidFinishLoading(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.hsurlConnectionFailed(this, e);
            }
        }

    }

    final void startURLConnection(final String url) {
        HttpURLConnection urlconMain = null;
        try {
            URL urlTemp = new URL(url);
            // The hostname verifier and socket factory are installed as static HttpsURLConnection
            // defaults before opening, so the new connection picks them up and other HTTPS
            // connections in the process share them.
            if (url.startsWith("https:")) {
                // 判断是否配置了自定义的hostName
                if (this.hv != null)
                    HttpsURLConnection.setDefaultHostnameVerifier(this.hv);
                // 设置证书校验所用的SSLSocketFactory
                this.trustAllHttpsCertificates();
                urlconMain = (HttpsURLConnection) urlTemp.openConnection();
            } else
                urlconMain = (HttpURLConnection) urlTemp.openConnection();
            // Also a static setting, shared by all HttpURLConnection instances.
            if (mimemap != null)
                HttpURLConnection.setFileNameMap(mimemap);

            // Timeouts pass through unchanged: 0 means no timeout, and a negative value throws
            // IllegalArgumentException, which is reported through hsurlConnectionFailed.
            urlconMain.setConnectTimeout(lConnectionTimeout);
            urlconMain.setReadTimeout(lReadTimeout);
            if (userAgent != null)
                urlconMain.setRequestProperty("User-agent", userAgent);

            if (requestProperty != null) {
                Set set = requestProperty.entrySet();
                if (set != null) {
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        // A key or value that is not a String throws ClassCastException here,
                        // which the catch reports as a failure.
                        urlconMain.setRequestProperty((String) entry.getKey(),
                                (String) entry.getValue());
                    }
                }
            }
            urlconMain.setInstanceFollowRedirects(this.bRedirecting);
            // Process-wide default, taken from setFollowRedirects.
            HttpURLConnection.setFollowRedirects(this.bServerRedirecting);
            // POST turns output on, applies the setDoInput flag and always disables caching; GET
            // uses the setUseCaches value.
            if (method != null && method.equalsIgnoreCase("post")) {
                urlconMain.setDoOutput(true);
                urlconMain.setDoInput(ballowinput);
                urlconMain.setRequestMethod("POST");
                urlconMain.setUseCaches(false);

            } else {
            	 urlconMain.setRequestMethod("GET");
            	 urlconMain.setUseCaches(buseCaches);
            }

            urlconMain.connect();
            responseCode = urlconMain.getResponseCode();
            // The body is copied fully into memory because the finally block disconnects
            // afterwards; for example, a 2500-byte body takes reads of 1024, 1024 and 452 bytes.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream in = urlconMain.getInputStream();
                // Cleared so that a read that throws partway leaves getData returning null, not
                // partial data.
                sin = null;
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = in.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                byte[] data = outStream.toByteArray();

                sin = new ByteArrayInputStream(data);
                in.close();

            }
            // Called for non-200 codes too, so the listener must check getResponseCode to tell
            // success.
            if (listener != null) {
                listener.hsurlConnectionDidFinishLoading(this);
            }
        } catch (Exception e) {
            HSLog.d("ihsurlcon", "url exception error is " + e.getMessage());
            if (listener != null)
                listener.hsurlConnectionFailed(this, e);
        } finally {
            // Runs after the listener callback, and the buffered copy in sin stays readable after
            // the disconnect.
            if (urlconMain != null)
                urlconMain.disconnect();
        }
    }

    /**
     * Installs as the static HttpsURLConnection default either the factory from
     * setDefaultSSLSocketFactory or that of a fresh TLS context with default key and trust
     * managers. Errors are only printed, and the request then goes on with whatever default was
     * already in place.
     */
    private void trustAllHttpsCertificates() {
        try {
            if (this.sslSocketFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(this.sslSocketFactory);
            } else {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null,
                        new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only interrupts the current worker; neither request path checks the interrupt flag itself,
     * so a callback may still arrive.
     */
    public void cancel() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Set on the worker before the finish callback, so reading it inside
     * hsurlConnectionDidFinishLoading gives this request's body; null for non-200 replies and
     * failures.
     */
    public InputStream getData() {

        return sin;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Read only by the Apache path, for https URLs on port 443.
     */
    public void setApacheDefaultSSLSocketFactory(SSLSocketFactory factory) {
        this.apacheSSLSocketFactory = factory;
    }

    /**
     * Takes effect on the next start.
     */
    public void setConnectTimeout(int timeout) {
        lConnectionTimeout = timeout;
    }

    /**
     * Both values must be non-null to be used, and only the Apache path reads them.
     */
    public void setCredentials(AuthScope authscope, Credentials credentials) {
        this.authscope = authscope;
        this.credentials = credentials;
    }

    /**
     * Becomes the static HttpsURLConnection default when an https request starts on the
     * HttpURLConnection path.
     */
    public void setDefaultHostnameVerifier(HostnameVerifier hv) {
        this.hv = hv;
    }

    public void setDefaultSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public void setDoInput(boolean allow) {
        this.ballowinput = allow;
    }

    public void setFileNameMap(FileNameMap map) {
        mimemap = map;
    }

    /**
     * Process-wide follow-redirect default, applied only in the HttpURLConnection path.
     */
    public void setFollowRedirects(boolean redirect) {
        this.bServerRedirecting = redirect;
    }

    public void setInstanceFollowRedirects(boolean redirect) {
        this.bRedirecting = redirect;
    }

    /**
     * Sent as the POST body only by the Apache path.
     */
    public void setPostParameters(String parameters) {
        postParameters = parameters;
    }

    public void setReadTimeout(int timeout) {
        lReadTimeout = timeout;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    /**
     * Replaces earlier headers with a copy of map; a null map makes putAll throw
     * NullPointerException.
     */
    public void setRequestProperty(Map map) {
        if (requestProperty == null) {
            requestProperty = new HashMap();
        }
        requestProperty.clear();
        requestProperty.putAll(map);
    }

    /**
     * Read only by the Apache path.
     */
    public void setSocketBufferSize(int size) {
        socketBuffer = size;
    }

    public void setUseCaches(boolean useCaches)
    {
        buseCaches = useCaches;
    }

    /**
     * 设置用户代理
     */
    public void setUserAgent(String useragent) {
        // Sent as the "User-agent" header or as the Apache user-agent parameter; null keeps the
        // library default.
        userAgent = useragent;
    }

    /**
     * Read only by the Apache path, and only when no setCredentials pair is set.
     */
    public void setUserPasswd(String user, String passwd) {
        this.user = user;
        this.passwd = passwd;
    }

    public void start(String url) {
        start(url, lConnectionTimeout, user, passwd);
    }

    public void start(String url, int connectTimeout) {
        // Stored in the field, so it also applies to later starts.
        lConnectionTimeout = connectTimeout;
        start(url, lConnectionTimeout, user, passwd);

    }

    /**
     * Null arguments keep the values stored earlier.
     */
    public void start(String url, String user, String passwd) {
        start(url, lConnectionTimeout, user, passwd);
    }

}
