package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.testing.Screens;
import com.google.standin.Google;

import org.apache.commons.io.IOUtils;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/** Automatic forwarding setup: the home screen's hidden WebView and MainActivity.ForwardingSetupClient's script. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ForwardingTest.Browser.class)
public class ForwardingTest {
    private Google google;

    /**
     * The phone's WebView engine for this test (Robolectric's runs no script): HtmlUnit loads the pages from the
     * stand-in and runs the scripts loaded as javascript: URLs; the WebViewClient hears each new page finish.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        static WebClient engine;
        @RealObject private WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            try {
                Page before = engine.getCurrentWindow().getEnclosedPage();
                if (url.startsWith("javascript:")) {
                    ((HtmlPage) before).executeJavaScript(url.substring("javascript:".length()));
                } else {
                    engine.getPage(url);
                }
                final Page page = engine.getCurrentWindow().getEnclosedPage();
                if (page != before) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            getWebViewClient().onPageFinished(view, page.getUrl().toString());
                        }
                    });
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The engine's network: the phone's own HTTPS stack (it trusts the stand-ins), keeping the pages' cookies. */
    static class PhoneConnection implements WebConnection {
        private final CookieManager cookies = new CookieManager();

        public WebResponse getResponse(WebRequest request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(request.getHttpMethod().name());
            URI page = URI.create(request.getUrl().toString());
            for (Map.Entry<String, List<String>> cookie : cookies.get(page, new HashMap<String, List<String>>()).entrySet()) {
                for (String value : cookie.getValue()) connection.addRequestProperty(cookie.getKey(), value);
            }
            if (request.getHttpMethod() == HttpMethod.POST) {
                StringBuilder form = new StringBuilder();
                for (NameValuePair field : request.getRequestParameters()) {
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            cookies.put(page, connection.getHeaderFields());
            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Content-Encoding")) {
                    headers.add(new NameValuePair(header.getKey(), header.getValue().get(0)));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : IOUtils.toByteArray("gzip".equals(connection.getContentEncoding())
                    ? new GZIPInputStream(in) : in);
            return new WebResponse(new WebResponseData(body, status, connection.getResponseMessage(), headers), request, 0);
        }

        public void close() {}
    }

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        Browser.engine = new WebClient();
        Browser.engine.setWebConnection(new PhoneConnection());
    }

    @After
    public void tearDown() throws Exception {
        Browser.engine.close();
        GoogleStandIns.stop(google);
    }

    @Test
    public void theHomeScreenSetsAlicesVoicePhonesAndTextsToReachTalk() throws Exception {
        Google.Account alice = setUpForwarding();
        assertEquals("chat,+16505550123", alice.voiceSettings.get("ephones"));
        assertEquals("on", alice.voiceSettings.get("enableSmsForwarding"));
        assertEquals("off", alice.voiceSettings.get("screening"));
        assertEquals("on", alice.voiceSettings.get("vmEmail"));
        assertEquals(null, alice.voiceSettings.get("csUnknown"));
    }

    @Test
    public void theConfigsSwitchLeavesTheForwardingPhoneUnticked() throws Exception {
        RemoteSettings.disableAutoForwardingPhones = true;
        assertEquals("chat", setUpForwarding().voiceSettings.get("ephones"));
    }

    /** Alice, with a forwarding phone and a Voice number, signs in to the home screen, which sets up her Voice. */
    private Google.Account setUpForwarding() throws Exception {
        Google.Account alice = google.addAccount("alice@gmail.com", "secret");
        alice.forwardingPhone = "+16505550123";
        alice.voiceNumber = "+14155550101";
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        Activity welcome = Screens.start(shadowOf(login).getNextStartedActivity());
        welcome.findViewById(R.id.bt_starttouse).performClick();
        Screens.start(shadowOf(welcome).getNextStartedActivity());

        final PrefsStore prefs = new PrefsStore(welcome);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return "true".equals(prefs.getString("alice@gmail.com_set_trick"));
            }
        });
        return alice;
    }
}
