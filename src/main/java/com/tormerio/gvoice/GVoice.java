/*
 * Talks to the voice web service over HTTPS. It logs in with account credentials to get an auth
 * token, probes the account to classify its level, fetches received SMS, sends SMS, and hands call
 * control to the XMPP session manager. Every GET goes through get, which uses HttpsURLConnection
 * on SDK 9 and above and Apache HttpClient below it, asks for gzip, follows at most one redirect
 * by hand, and streams each decompressed response line to a LineDealer until the dealer returns
 * true. The token from login is stored in Data.Gvoice.authToken and read again by later requests,
 * so login must succeed first. Parsers write into shared instance fields (hasTag, gvoiceNumber,
 * rnrsee, redirectCounter), which callers read and then reset.
 */
package com.tormerio.gvoice;

import android.util.Log;

import com.tellenix.XMPPSessionManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.chatlib.Data;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.GvoiceInfos;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.util.BroadcastManager;
import com.tormerio.chatlib.util.Debugger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.fenvavia.ngn.utils.MediaDebug;
import org.json.JSONException;
import org.json.JSONObject;

public class GVoice {
	/**
	 * Delay before a retry after a failed SMS fetch: 60*1000 ms, one minute.
	 */
	private static final long smsPeriod = 60*1000l;
	private static final int maxRetryWhenException = 3;
	/**
	 * Static, so it is shared by every instance; each failed fetch adds one, and a scheduled retry
	 * fetches only while the count is at most 3. Tracing from 0: failures make it 1, 2 and 3, and
	 * each of those retries runs; a fourth failure makes it 4, and the retry task then does
	 * nothing.
	 */
	static int retryWhenException = 0;
	/**
	 * Replaced with a new Timer on each failure that has network; each one runs a single delayed
	 * retry.
	 */
	private static Timer smsTimer ;
	private String urlString = "https://www.google.com/voice/b/0#inbox";
	private String loginURLString = "https://www.google.com/accounts/ClientLogin";
	private String enc = "UTF-8";
	private String account_type = "GOOGLE";
	private String SERVICE = "grandcentral";
	private String source = "examplecorp-exampleapp-1.0";
	private String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13";
	boolean PRINT_TO_CONSOLE = false;
	private final static int PARAMS_NUMS = 3;
	/**
	 * gvoiceNumber and rnrsee are filled in by AccountLevelDealer during getGvoiceInfos and
	 * cleared in its finally block, so they only hold values during one probe.
	 */
	String gvoiceNumber;
	String rnrsee;
	private GVOICE_ACCOUNT_LEVEL accountLevel = GVOICE_ACCOUNT_LEVEL.UNKNOWN;
	private AccountLevelDealer accountLevelDealer = new AccountLevelDealer();
	/**
	 * Set to true when the account page contains the settings tag line; it raises the level to
	 * INTERMEDIATE.
	 */
	boolean hasTag = false;
	private String sms = "https://www.google.com/voice/inbox/recent/sms/";
	private String Tag = "GVoice"; // for print
	private PhoneNumberUtil phoneUtil;
	/**
	 * Counts the redirects followed by the request in progress. The get paths never reset it, so
	 * each public caller sets it back to 0 after its request.
	 */
	private int redirectCounter;
	private static final int bufferSize = 256 * 1024; // 缓存大小
	private final static int MAX_REDIRECTS = 1;
	/**
	 * CacheLevel1/CacheLevel2 hold the account-probe connection or request (one per transport)
	 * when get is called with needcache, so the release methods can disconnect or abort it from
	 * another thread.
	 */
	private static HttpURLConnection CacheLevel1;
	private static HttpGet CacheLevel2;
	private static HttpURLConnection CacheLogin1;
	private static HttpGet CacheLogin2;
	private static String user1;
	private static String pass1;

 
	/**
	 * timeOut is in milliseconds; 0 means no limit for both transports. tokenSign only decides
	 * whether an Authorization header is sent.
	 */
	private void get(String URLString, LineDealer lineDealer, int timeOut,
			String tokenSign) throws IOException {

		if (android.os.Build.VERSION.SDK_INT >= 9)
			getUsingURLConnection(URLString, lineDealer,timeOut,tokenSign);			
		else 
			getUsingHttpClient(URLString,lineDealer,timeOut, tokenSign);

	}
			/**
			 * Same dispatch as above, but needcache stores the connection or request in the static
			 * level cache fields.
			 */
			private void get(String URLString, LineDealer lineDealer, int timeOut,
					boolean needcache ,String tokenSign) throws IOException {

				if (android.os.Build.VERSION.SDK_INT >= 9)
					getUsingURLConnection(URLString, lineDealer,timeOut,needcache,tokenSign);			
				else 
					getUsingHttpClient(URLString,lineDealer,timeOut,needcache, tokenSign);

			}
 
	private void get(String URLString, LineDealer lineDealer, String tokenSign)
			throws IOException {
		get(URLString, lineDealer, 0,tokenSign);
	}

	private int getUsingHttpClient(String URLString, LineDealer lineDealer, int timeOut, String tokenSign) throws IOException {
    	return 	getUsingHttpClient(URLString, lineDealer, timeOut,false,tokenSign);
    }
	/**
	 * Builds a GET, runs it on a fresh client, and returns the status of this first response only.
	 * A 200 body is decompressed and streamed line by line to lineDealer; a 3xx is followed
	 * through get; for any other status the body is not read.
	 */
	private int getUsingHttpClient(String URLString, LineDealer lineDealer, int timeOut,boolean needcache, String tokenSign) throws IOException {

		// Refreshed on every request, so turning debugging on or off takes effect on the next
		// call.
		PRINT_TO_CONSOLE = Data.isDebugging();

		HttpGet getRequest = new HttpGet(URLString);
		if(needcache)
			CacheLevel2= getRequest;
		// The header value always comes from Data.Gvoice.authToken, not from tokenSign; tokenSign
		// only needs to be non-null.
		if (tokenSign != null) {
			getRequest.setHeader("Authorization",
					"GoogleLogin auth="
							+ Data.Gvoice.authToken);
		}

		getRequest.setHeader("User-agent", USER_AGENT);

		getRequest.setHeader("Accept-Encoding", "gzip");

		getRequest.addHeader("Connection", "close");
		DefaultHttpClient httpClient = null;
		httpClient = getNewHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		// The same value is used for both the connect timeout and the read (socket) timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
		httpClient.setParams(httpParameters);
		
		HttpResponse response = null;
		BufferedReader reader = null;
		int httpResponseCode = 0;

	
			response = httpClient.execute(getRequest);
			httpResponseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (PRINT_TO_CONSOLE) {
					System.out.println(URLString.split("\\?", 2)[0] + " - "
							+ httpResponseCode + " - "
							+ response.getStatusLine().getReasonPhrase());
				}
				if (httpResponseCode == 200) {
					InputStream stream = entity.getContent();
					if (stream == null) {

						MediaDebug.Log(URLString + " : "
								+ response.getStatusLine().getReasonPhrase()
								+ "(" + httpResponseCode + ") : "
								+ "InputStream was null : exiting.");
					}

					// The body is always treated as gzip, because gzip was requested. A body that
					// is not gzip makes GZIPInputStream throw an IOException, which reaches the
					// caller.
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(stream)), bufferSize);

					String line;
					while ((line = reader.readLine()) != null) {
						// A true return from the dealer stops reading early; with a null dealer
						// the whole body is read and thrown away.
						if (lineDealer != null && lineDealer.deal(line)) {
							break;
						}
					}
					reader.close();

				} else if (httpResponseCode == 301
						|| httpResponseCode == 302
						|| httpResponseCode == 303
						|| httpResponseCode == 307) {
					// on 301 or 302 or 303 or 307 load first
					// "Location" header
					redirectCounter++;
					// Trace: the counter starts at 0 and the first redirect makes it 1, which is
					// followed. A second redirect in the same chain makes it 2, which is over 1,
					// so it is logged and not followed.
					if (redirectCounter > MAX_REDIRECTS) {
						MediaDebug.Log(URLString + " : "
								+ response.getStatusLine().getReasonPhrase()
								+ "(" + httpResponseCode
								+ ") : Too many redirects. exiting.");
					} else {
						Header locationHeader = response
								.getFirstHeader("Location");
						String location = null;
						if (locationHeader != null) {
							location = locationHeader.getValue();
						}
						if (location != null && !location.equals("")) {
							System.out.println(URLString.split("\\?", 2)[0]
									+ " - " + httpResponseCode
									+ " - new URL: " + location);
							 get(location, lineDealer,timeOut, tokenSign);
						} else {
							MediaDebug
									.Log(URLString
											+ " : "
											+ response.getStatusLine()
													.getReasonPhrase()
											+ "("
											+ httpResponseCode
											+ ") : "
											+ "Received moved answer but no Location. exiting.");
						}
					}
				}
			}
		

		return httpResponseCode;
	}

	/**
	 * Unlike the HttpClient path, an error response body is also fed to the dealer. This lets
	 * GvoiceLoginDealer collect Error and Info keys from a rejected login.
	 */
	private int getUsingURLConnection(String URLString, LineDealer lineDealer,
			int timeOut,boolean needcache, String tokenSign) throws IOException {
		PRINT_TO_CONSOLE = Data.isDebugging();

		URL connectURL = new URL(URLString);

		// The cast only succeeds for https URLs; an http URL would throw ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) connectURL.openConnection();

		if(needcache)
			CacheLevel1=conn;
		
		if (tokenSign != null) {
			conn.setRequestProperty(
					"Authorization",
					"GoogleLogin auth="
							+ Data.Gvoice.authToken);

		}
	
		conn.setRequestProperty("User-agent", USER_AGENT);

		conn.setRequestProperty("Accept-Encoding", "gzip");

		// Automatic redirects are off so that 3xx responses reach the branch below and are counted
		// in redirectCounter.
		conn.setInstanceFollowRedirects(false);

		// Only the connect phase gets a limit here; no read timeout is set on this path.
		conn.setConnectTimeout(timeOut);
		
		conn.connect();
		
		// getResponseCode sends the request and blocks until the status line arrives.
		int serverResponseCode = conn.getResponseCode();
		if (PRINT_TO_CONSOLE) {
			System.out.println(URLString.split("\\?", 2)[0] + " - "
					+ serverResponseCode + " - " + conn.getResponseMessage());
		}
	
		InputStream stream = null;
		if (serverResponseCode == 200) {
			stream = conn.getInputStream();
		} else if (serverResponseCode == 301 || serverResponseCode == 302
				|| serverResponseCode == 303 || serverResponseCode == 307) {
			// on 301 or 302 or 303 or 307 load first "Location" header
			redirectCounter++;
			if (redirectCounter > MAX_REDIRECTS) {
				MediaDebug.Log(URLString + " : " + conn.getResponseMessage()
						+ "(" + serverResponseCode
						+ ") : Too many redirects. exiting.");
				return serverResponseCode;
			}
			String location = conn.getHeaderField("Location");
			if (location != null && !location.equals("")) {
				System.out.println(URLString.split("\\?", 2)[0] + " - "
						+ serverResponseCode + " - new URL: " + location);
				get(location, lineDealer,timeOut,tokenSign);
				return serverResponseCode;
			} else {
				MediaDebug
						.Log(URLString
								+ " : "
								+ conn.getResponseMessage()
								+ "("
								+ serverResponseCode
								+ ") : Received moved answer but no Location. exiting.");
				return serverResponseCode;
			}
		} else {
			// A 4xx/5xx body is read from the error stream, so the same gzip and line loop below
			// handles it.
			stream = conn.getErrorStream();
		}

		if (stream == null) {
			MediaDebug.Log(URLString + " : " + conn.getResponseMessage() + "("
					+ serverResponseCode
					+ ") : " + "InputStream was null : exiting.");
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(stream)), bufferSize);

		String line;
		while ((line = reader.readLine()) != null) {
			if(lineDealer!=null){
			if (lineDealer.deal(line)) {
				break;
			}
			}
		}
		if (reader != null)
			reader.close();
		
		return serverResponseCode;
	}

	private void getUsingURLConnection(String URLString, LineDealer lineDealer,
			int timeOut, String tokenSign) throws IOException {
		getUsingURLConnection(URLString, lineDealer, timeOut,false, tokenSign);
	}
	
	/**
	 * Sets isFetchingSms for the whole fetch, reads the fetch URL from configuration on each call,
	 * and parses the response with GoogleVoiceSmsParser. If a new-SMS notice was cached during the
	 * fetch, it fetches once more. If the fetch fails, it schedules a retry after smsPeriod when
	 * the network is up.
	 */
	final void receiveSms(String tag) {
		if (Data.isDebugging()) {
			System.out.println("receiveSms:" + tag);
		}
		try {

			Data.Gvoice.isFetchingSms.set(true);

			// Overwrites the field's default URL with the configured one on every call.
			sms = Data.Global.dataManager.getGoogleURLsAPIURLsFetchSMS();

			// one fetch at a time: each reads the last-received time, then moves it on
			synchronized (GVoice.class) { get(sms, new GoogleVoiceSmsParser(), Data.Gvoice.authToken); }

			// Reset here so the next request gets its single allowed redirect again.
			redirectCounter = 0;

			// The flag is cleared before the nested call, so that call does not loop on the same
			// notice. Its own finally clears the flag again afterwards.
			if (Data.Gvoice.isSMSNotifyCached.get()) {
				Data.Gvoice.isSMSNotifyCached.set(false);
				receiveSms("try");
			}

			Data.Gvoice.isFetchingSms.set(false);
		} catch (Exception e) {
			
			e.printStackTrace();
			redirectCounter = 0;
			Data.Gvoice.isFetchingSms.set(false);
			retryWhenException++;
			
			if (Data.Global.dataManager.hasNetWork()) {
				// Each retry runs once on the Timer's own thread. It calls receiveSms, which may
				// schedule another retry until retryWhenException goes past the limit.
				smsTimer = new Timer();
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						if (retryWhenException <= maxRetryWhenException) {

							receiveSms("catch");
						}
					}
				};
				smsTimer.schedule(timerTask, smsPeriod);
			}
		} finally {
			// Runs after both success and failure, so a cached notice never outlives the fetch
			// that saw it.
			Data.Gvoice.isSMSNotifyCached.set(false);
		}

	}

	/**
	 * Releases the cached account-level connection and marks the user offline.
	 */
	public static void releaseDetectConnection() {
		// The SDK check matches get's transport choice, so only the cache field that could have
		// been filled is released. The status becomes OFFLINE either way.
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (CacheLevel1 != null) {
				CacheLevel1.disconnect();
			}
		} else {
			if (CacheLevel2 != null) {
				CacheLevel2.abort();
			}
		}
		MeStatus.MyStatus = StatusInfo.Type.OFFLINE;
		MediaDebug.Log("Level Resource han been released!");
	}

	/**
	 * Accepts the incoming call through the XMPP session manager; the debug log shows the session
	 * initiator.
	 */
	public void anwserCall() {
		XMPPSessionManager.instance.Accept();

		if (Data.isDebugging()) {

			Log.i(Tag, "======你接听了 " + Data.GoogleSession.sessionInitator
					+ " 的电话======");
		}

	}

	/**
	 * Fetches the account page (30 s timeout, connection cached for release) and lets
	 * AccountLevelDealer fill hasTag, gvoiceNumber and rnrsee. From these it works out the level:
	 * PRIMARY by default, INTERMEDIATE when the settings tag was seen, and ADVANCED when the
	 * number parses as valid.
	 */
	public GvoiceInfos getGvoiceInfos() {
		
		Debugger.d(GVoice.class.getSimpleName(), "getGvoiceLevel Begin!");
		GvoiceInfos result = new GvoiceInfos();
		urlString = Data.Global.dataManager.getGoogleURLsAPIURLsCheckAccount();

		try {
			get(urlString, accountLevelDealer,30000, true, Data.Gvoice.authToken);

			redirectCounter = 0;// after parse return to the origin value

			/* Parse if the number is correct */
			phoneUtil = PhoneNumberUtil.getInstance();


			// This runs only if the fetch did not throw; otherwise the catch below reports
			// UNKNOWN, because accountLevel is reset after every call.
			if (hasTag)
				accountLevel = GVOICE_ACCOUNT_LEVEL.INTERMEDIATE;
			else
				accountLevel = GVOICE_ACCOUNT_LEVEL.PRIMARY;

			try {
				if (gvoiceNumber != null) {
					// Region "ZZ" means no default region, so libphonenumber parses only numbers
					// in international form with a leading '+'. Any other form throws, and the
					// catch below leaves the level as it was.
					PhoneNumber number = phoneUtil.parse(gvoiceNumber,
							"ZZ");
					if (phoneUtil.isValidNumber(number)) {
						// The number and SMS token go into the result only together, and only when
						// the number is valid.
						result.setGvoiceNumber(gvoiceNumber);
						result.setSmsToken(rnrsee);
						accountLevel = GVOICE_ACCOUNT_LEVEL.ADVANCED;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result.setAccountLevel(accountLevel);
			if (PRINT_TO_CONSOLE) {
				Log.i("GvoiceInfos", "gvoiceNumber:" + gvoiceNumber
						+ "accountLevel" + accountLevel + "smsToken:" + rnrsee);

			}

		} catch (Exception e) {
			e.printStackTrace();
			result.setAccountLevel(accountLevel);
		} finally {
			// Clears every shared field the dealer writes, so the next probe does not inherit this
			// one's values.
			accountLevel = GVOICE_ACCOUNT_LEVEL.UNKNOWN;
			gvoiceNumber = null;
			rnrsee = null;
			hasTag = false;
			Debugger.d(GVoice.class.getSimpleName(), "getGvoiceLevel End!");
		}

		return result;
	}

	/**
	 * Builds an HttpClient with a thread-safe connection manager: plain sockets on port 80 and
	 * MySSLSocketFactory on port 443, with Expect: 100-continue turned off. If any step throws, it
	 * falls back to a default DefaultHttpClient.
	 */
	public DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient ret = null;
		try {
			HttpParams params = new BasicHttpParams();
			params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
					false);
			HttpClientParams.setRedirecting(params, true);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", new MySSLSocketFactory(), 443));

			ClientConnectionManager connManager = new ThreadSafeClientConnManager(
					params, registry);
			MediaDebug.Log("get the DefaultHttpClient successfully!");
			ret = new DefaultHttpClient(connManager, params);
		} catch (Exception e) {

			ret = new DefaultHttpClient();
		}

		return ret;
	}

	/**
	 * @param user
	 * @param pass
	 * @return
	 */
	public Gvoice_Login_Result login(String user, String pass) {
		user1 = user;
		pass1 = pass;
		PRINT_TO_CONSOLE = Data.isDebugging();
		// Only outside test mode is the configured login URL used. If the configured URL is null,
		// the event is recorded and login goes on with the current value of loginURLString.
		if (!Data.Global.isTesting) {
			if (Data.Global.dataManager.getGoogleURLsAPIURLsLogin() != null) {
				loginURLString = Data.Global.dataManager
						.getGoogleURLsAPIURLsLogin();
			} else {
				Debugger.d(Data.Gvoice.class.getSimpleName(),
						"ConfigurePlistReader.GoogleURLsAPIURLsLogin is null!so login quit!");
				BroadcastManager.recordRemoteLoginURLisNULL();

			}
		}
		StringBuilder sb = new StringBuilder();

		GvoiceLoginDealer dealer = new GvoiceLoginDealer();
		try {
			// Five URL-encoded pairs in UTF-8: accountType, Email, Passwd, service and source.
			sb.append(URLEncoder.encode("accountType", enc)).append("=")
					.append(URLEncoder.encode(account_type, enc)).append("&")
					.append(URLEncoder.encode("Email", enc)).append("=")
					.append(URLEncoder.encode(user, enc)).append("&")
					.append(URLEncoder.encode("Passwd", enc)).append("=")
					.append(URLEncoder.encode(pass, enc)).append("&")
					.append(URLEncoder.encode("service", enc)).append("=")
					.append(URLEncoder.encode(SERVICE, enc)).append("&")
					.append(URLEncoder.encode("source", enc)).append("=")
					.append(URLEncoder.encode(source, enc));

			String login = sb.toString();

			StringBuilder sbUrlString = new StringBuilder(loginURLString).append(
					"?").append("=").append(login);
			get(sbUrlString.toString(), dealer, 30000,true, null);
		} catch (Exception e) {
			e.printStackTrace();

			// Any exception while encoding or requesting, including a gzip or network failure, is
			// reported as NetworkError.
			return GVoice.Gvoice_Login_Result.NetworkError;

		}

		// Holds each key=value line the dealer saw, up to and including the Auth line.
		HashMap<String, String> loginResultInfo = dealer.loginResultInfo;

		System.out.println(loginResultInfo.keySet().toString());
		// Stored globally and used by every later authenticated request. It is null when the
		// response had no Auth line.
		Data.Gvoice.authToken = loginResultInfo.get("Auth");

		Gvoice_Login_Result loginResult = null;

		if (Data.Gvoice.authToken != null) {

			loginResult = Gvoice_Login_Result.Success;
		} else {
			// Maps the error as follows. BadAuthentication with Info InvalidSecondFactor or
			// WebLoginRequired gives the matching result; BadAuthentication with any other Info
			// gives U_or_P_Wrong. AccountDisabled gives AccountDisabled. A missing or unknown
			// Error gives NetworkError.
			String error = loginResultInfo.get("Error");

			if (error == null) {
				loginResult = GVoice.Gvoice_Login_Result.NetworkError;
			} else if (error.equals("BadAuthentication")) {
				String info = loginResultInfo.get("Info");
				if ("InvalidSecondFactor".equals(info))
					loginResult = GVoice.Gvoice_Login_Result.InvalidSecondFactor;
				else if ("WebLoginRequired".equals(info)) {
					loginResult = GVoice.Gvoice_Login_Result.WebLoginRequired;
				} else
					loginResult = GVoice.Gvoice_Login_Result.U_or_P_Wrong;

			} else if (error.equals("AccountDisabled")) {
				loginResult = GVoice.Gvoice_Login_Result.AccountDisabled;
			} else {
				loginResult = GVoice.Gvoice_Login_Result.NetworkError;
			}
		}

		return loginResult;
	}

	public void newCall(String callee) {
		String anotherSideNumber = Data.Global.dataManager
				.getNormalizedNumber(callee);
		Data.GoogleSession.sessionInitator = anotherSideNumber;
		String callPeerNumber = anotherSideNumber + "@voice.google.com";

		XMPPSessionManager.instance.Call(callPeerNumber);
		if (Data.isDebugging()) {
			Log.i(Tag,
					"======你在呼叫 " + Data.GoogleSession.sessionInitator
							+ " ，\u00a0主线路正在接通中=======");
		}
	}

	/**
	 * Public entry point; the "outer" tag only appears in the debug output.
	 */
	public void receiveSms() {

		receiveSms("outer");
	}

	/**
	 * Rejects the pending call through the XMPP session manager.
	 */
	public void rejectCall() {

		XMPPSessionManager.instance.Reject();
		if (Data.isDebugging()) {

			Log.i(Tag,
					"======你拒接了" + Data.GoogleSession.sessionInitator
							+ " 的电话======");
		}
	}

	/**
	 * Releases the cached login and account-level connections and marks the
	 * user offline.
	 */
	public void releaseConnection() {		
		// Releases the login and account-level caches for the transport that get would have used
		// on this SDK.
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (CacheLogin1 != null) {
				CacheLogin1.disconnect();
			}
			if (CacheLevel1 != null) {
				CacheLevel1.disconnect();
			}
		} else {
			if (CacheLogin2 != null) {
				CacheLogin2.abort();
			}
			if (CacheLevel2 != null) {
				CacheLevel2.abort();
			}
		}
		MeStatus.MyStatus = StatusInfo.Type.OFFLINE;
		MediaDebug.Log("Login Resource han been released!");
	}

	/**
	 * Sends an SMS to the given number.
	 * 
	 * @param phoneNumber
	 *            The phone number you want to send the SMS to.
	 * @param smsBody
	 *            The contents of the SMS.
	 * @param rnrSe
	 *            The account's SMS token.
	 * @return Success or failure of the sending of the SMS.
	 */
	public SMS_RESULT_TYPE sendSMS(String phoneNumber, String smsBody,
			String rnrSe) {
		// FAILURE is the default and is returned at once when any argument is null, without
		// touching the network.
		SMS_RESULT_TYPE result = SMS_RESULT_TYPE.FAILURE;

		if (phoneNumber != null && smsBody != null && rnrSe != null) {
			// Keeps only digits and '+': "+1 (555) 010-0000" becomes "+15550100000".
			phoneNumber = phoneNumber.replaceAll("[^0-9\\+]", "");
			// Gets the HTTP post parameters.
			String parameters = "";
			try {
				parameters += URLEncoder.encode("phoneNumber", enc) + "="
						+ URLEncoder.encode(phoneNumber, enc);
				parameters += "&" + URLEncoder.encode("text", enc) + "="
						+ URLEncoder.encode(smsBody, enc);
				parameters += "&" + URLEncoder.encode("_rnr_se", enc) + "="
						+ URLEncoder.encode(rnrSe, enc);
				String urlStr = Data.Global.dataManager
						.getGoogleURLsAPIURLsSendSMS();
				URL url = new URL(urlStr);
				URLConnection connection = url.openConnection();
				connection.setRequestProperty("Authorization", "GoogleLogin "
						+ "auth=" + Data.Gvoice.authToken);
				connection.setRequestProperty("User-agent",
						USER_AGENT);
				connection.setConnectTimeout(30 * 1000);
				// With doOutput set, writing the form body makes the connection send a POST
				// instead of a GET.
				connection.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(
						connection.getOutputStream());
				writer.write(parameters);
				writer.flush();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()),
						bufferSize);
				// Only the first response line is read, so the whole JSON reply has to be on one
				// line.
				String line = reader.readLine();
				if (PRINT_TO_CONSOLE)
					Log.i("out", line + "");

				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}

				boolean ok = false;
				// A null first line leaves ok false, giving FAILURE. JSON without a boolean "ok"
				// key throws JSONException, which also returns FAILURE.
				if (line != null) {
					JSONObject json;
					try {
						json = new JSONObject(line.trim());
						ok = json.getBoolean("ok");

					} catch (JSONException e) {
						e.printStackTrace();
						return SMS_RESULT_TYPE.FAILURE;
					}
				}
				result = ok ? SMS_RESULT_TYPE.SUCCESS
						: SMS_RESULT_TYPE.FAILURE;

			} catch (Exception e) {
				e.printStackTrace();
				result = SMS_RESULT_TYPE.FAILURE;
			}

		}
		return result;
	}

	/**
	 * Hangs up the current call through the XMPP session manager.
	 */
	public void terminateCall() {

		XMPPSessionManager.instance.Hangup();
		if (Data.isDebugging()) {

			Log.i(Tag,
					"======你挂断了 " + Data.GoogleSession.sessionInitator
							+ " \u00a0的电话======");
		}
	}

	public static enum Gvoice_Login_Result {
		Success, NetworkError, U_or_P_Wrong, InvalidSecondFactor, WebLoginRequired, AccountDisabled
	};

	public static enum SMS_RESULT_TYPE {
		SUCCESS, FAILURE, SKIP
	}

	public static enum GVOICE_ACCOUNT_LEVEL {
		// 没有开通手机验证
		PRIMARY,
		// 已开通手机验证
		INTERMEDIATE,
		// 已设置GvoiceNumber
		ADVANCED,
		// 无法分别当前帐号的级别或首次登录
		UNKNOWN;
	}

	/**
	 * Splits each line at the first '=' only, so "Auth=a=b" stores key "Auth" with value "a=b".
	 * Lines without '=' are skipped, and a repeated key overwrites the earlier value.
	 */
	class GvoiceLoginDealer implements LineDealer {
		HashMap<String, String> loginResultInfo = new HashMap<String, String>();
		private final static String Auth = "Auth";

		@Override
		public boolean deal(String line) {
			boolean breaked = false;

			String[] lineParts = line.split("=", 2);

			if (lineParts.length == 2) {
				loginResultInfo.put(lineParts[0], lineParts[1]);
				// stop reading once the auth token has arrived
				if (Auth.equals(lineParts[0])) {
					breaked = true;
				}
			}

			return breaked;
		}

	}

	/**
	 * Reads lines of the form "#...path=value". The tag is everything after the first '/' in the
	 * key, so "#///root/token" gives "//root/token" and matches RNRSE. The token line ends the
	 * read, so tag and number lines only count if they come before it.
	 */
	class AccountLevelDealer implements LineDealer {

		private final static String SETTINGS_TAG = "//root/settings/tags/tag";
		private final static String GVOICE_NUMBER = "//root/gvPhones/items/item/phoneNumber";
		private final static String RNRSE = "//root/token";

		@Override
		public boolean deal(String line) {
			boolean breaked = false;
			if (line != null) {
				// Stays 0 for lines without '=', which then fall to the default branch and are
				// ignored.
				int linePartsNums = 0;
				String[] lineParts = line.split("=", 2);
				if (lineParts.length == 2)
					linePartsNums = 2;
				switch (linePartsNums) {

				case 2: {
					// Keys that do not start with '#' are skipped even when they contain '='.
					if (lineParts[0].startsWith("#")) {
						String xmlTag = lineParts[0]
								.substring(lineParts[0].indexOf('/') + 1);

						if (SETTINGS_TAG.equals(xmlTag)) {
							hasTag = true;
						} else if (GVOICE_NUMBER.equals(xmlTag)) {
							gvoiceNumber = lineParts[1];
						} else if (RNRSE.equals(xmlTag)) {
							rnrsee = lineParts[1];
							breaked = true;
						}
					}
				}
					break;
				default:
					break;
				}
			}
			return breaked;
		}

	}
}
