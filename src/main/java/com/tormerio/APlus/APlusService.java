/*
 * Keeps an Android push websocket open to a director URL ending in a per-install token, forwards
 * each JSON message it receives to the named app's C2DMReceiver service, and reports the token to
 * this app's own C2DMReceiver. onStartCommand sets up the timer, broadcast receiver and token,
 * sends the token, then opens the socket if none is open. Each socket close goes through
 * reconnect, which schedules a new start on the timer while the network is connected and otherwise
 * drops the socket and resets the timer. The receiver restarts the socket when connectivity
 * returns and resends the token on update broadcasts.
 */
package com.tormerio.APlus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSLog;
import com.tormerio.util.HSParser;
import com.tormerio.util.Installation;
import com.tormerio.websocket.WebSocket;
import com.tormerio.websocket.WebSocketConnectionHandler;
import com.tormerio.websocket.WebSocketPushConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimerTask;

public class APlusService extends Service {

	private String localToken;
	private final String TAG = "ihsAPlus";
	private APlusTimer timer;
	private APlusReceiver plusReceiver;
	private WebSocket mConnection;
	/**
	 * Nulls each field after releasing it so that a later onStartCommand rebuilds all of them
	 * through init.
	 */
	private void clear(){

		if (null != plusReceiver) {
			unregisterReceiver(plusReceiver);
			plusReceiver = null;
		}
		if (null != mConnection) {
			mConnection.disconnect();
			mConnection = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "service oncreate entrance.....");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		clear();
	}
	/**
	 * A remote-config value under "APlusURL" replaces the built-in base, which depends on debug
	 * mode; the token and a slash follow, so base "…/connect/" with token "pkgX" gives
	 * "…/connect/pkgX/". Call only after init has set localToken.
	 */
	private String getHttpURL(){
		String wsUrl = HSLog.isDebugging() ?
				"http://push-debug.example:9000/director/websocket/connect/" :
					"http://push.example:80/director/websocket/connect/";
		Object director = HSRemoteConfig.sharedRemoteConfig().getData().get("APlusURL");
		wsUrl = director != null ? (String) director : wsUrl;
		StringBuffer sb = new StringBuffer();
		sb.append(wsUrl);
		sb.append(localToken);
		sb.append("/");
		Log.d(TAG, sb.toString());
		return sb.toString();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		clear();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (HSContext.context == null) {
			HSContext.context = this.getApplicationContext();
		}
		Log.d(TAG, "Service start command entrance.....");
		init();
		sendTokenToServer(false, intent);
		if (mConnection == null || mConnection.isClosed()) {
			start();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	/**
	 * Reports UNKNOWN when there is no active network, so callers treat it as not connected.
	 */
	final NetworkInfo.State getNetWorkState(Context context) {
		final NetworkInfo.State initState = NetworkInfo.State.UNKNOWN;
		ConnectivityManager	conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null) {
			return info.getState();
		}
		return initState;
	}
	private void init(){
		if (null == timer) {
			timer = new APlusTimer();
		}
		registerReceiver();
		//get and set token
		if (null == localToken) {
			// The token is computed once per service instance: the package name followed directly
			// by the installation id.
			localToken = getPackageName() + (new Installation()).id(getApplicationContext());
		}
	}

	/**
	 * When offline, the socket is dropped and the timer reset, and the CONNECTIVITY_CHANGE handler
	 * restarts the socket once the network is back. When online, start runs later from the timer
	 * thread.
	 */
	final void reconnect(){
		final NetworkInfo.State lastState = NetworkInfo.State.CONNECTED;
		if (lastState != getNetWorkState(getApplicationContext())) {
			releaseConnection();
		}else {
			timer.start(new TimerTask(){		
			@Override
			public void run() {
				APlusService.this.start();
			}});
		}
	}
	private void registerReceiver(){
		if (null == plusReceiver) {
			plusReceiver = new APlusReceiver(this);
			IntentFilter imf = new IntentFilter();
			imf.addAction("com.tormerio.aplus.update.token");
			imf.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// With this permission argument, the receiver only gets broadcasts from senders that
			// hold it.
			this.registerReceiver(plusReceiver, imf, "com.tormerio.aplus.permission.UPDATE_TOKEN", null);		
		}
	}
	private void releaseConnection(){
		//socket
		if (null != mConnection) {
			mConnection.disconnect();
		}
		//timer
		if (null != timer) {
			timer.reset();
		}
	}
	/**
	 * Explicit intent aimed at the target package's C2DMReceiver, with the bundleID also added as
	 * a category.
	 */
	final void sendMsgToReceiver(String bundleID, Bundle bundle){

		Intent i = new Intent();
		i.setClassName(bundleID, "com.tormerio.apps.framework.sub.C2DMReceiver");
		i.addCategory(bundleID);		           
        i.setAction("com.tormerio.APlus.Received.MSG");
        i.putExtras(bundle);
        this.startService(i);    
	}
	final void sendTokenToServer(boolean isUpdate, Intent intent){

		Intent i = new Intent();
		i.setClassName(getApplicationContext(), "com.tormerio.apps.framework.sub.C2DMReceiver");
		i.putExtra("token", localToken);
		i.putExtra("platform", "APlus");
		i.putExtra("forceuptate", isUpdate);
		// a sticky restart delivers a null intent
		if (null != intent) {
			// Extras from the incoming intent are copied in last, so matching keys replace the
			// token, platform or flag set above.
			i.putExtras(intent);
		}
		i.addCategory(getPackageName());
		i.setAction("com.tormerio.APlus.Send.SERVER");
		startService(i);
		
	}
	/**
	 * Synchronized because the receiver, the timer task and onStartCommand can all call it. Any
	 * existing socket is disconnected first, and a connect is made only if its state is then
	 * DISCONNECTED or UNKNOWN.
	 */
	final synchronized void start(){
		try {
				if (null == mConnection) {
					mConnection = new WebSocketPushConnection();
				}else {
					mConnection.disconnect();
				}
				if (WebSocket.State.DISCONNECTED == mConnection.getState() || WebSocket.State.UNKNOWN == mConnection.getState()){
					
					mConnection.connect(getHttpURL(), new WebSocketConnectionHandler() {
						
						@Override
						public void onBinaryMessage(byte[] payload) {
							Bundle bundle = null;
							try {
								// The payload bytes are decoded with the default charset and
								// parsed as JSON. A message without a bundleID is dropped, and
								// invalid JSON is only logged.
								bundle = HSParser.parserJSONToBundle(new JSONObject(new String(payload)));
								String bundleID = bundle.getString("bundleID");
								if (null != bundleID) {
									sendMsgToReceiver(bundleID, bundle);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							super.onBinaryMessage(payload);
						}
						@Override
						public void onClose(int code, String reason) {
							HSLog.d(TAG, "onClose entrance....., reason is " + reason);
							reconnect();
							super.onClose(code, reason);
			
						}
					});
				} 					
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}	

	static class APlusReceiver extends BroadcastReceiver {
		final APlusService service;
		APlusReceiver(final APlusService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.tormerio.aplus.update.token")) {
				service.sendTokenToServer(true, intent);
			}else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				HSLog.d("ihsAPlus", "network state changed.....");
				NetworkInfo.State currentState = service.getNetWorkState(context);
				// Only a CONNECTED state starts the socket; other network states leave it as it
				// is.
				if (NetworkInfo.State.CONNECTED == currentState) {
					service.start();
				}
			}

		}
		
	}
}
