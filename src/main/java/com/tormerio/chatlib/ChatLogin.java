package com.tormerio.chatlib;

import android.content.Intent;

import com.tellenix.XMPPSessionManager;
import com.tormerio.chatlib.domain.StatusInfo;
import com.tormerio.chatlib.listener.GoogleSmsNotifyListener;
import com.tormerio.chatlib.listener.MessageListener;
import com.tormerio.chatlib.listener.PresenceListener;
import com.tormerio.chatlib.listener.RosterListener;
import com.tormerio.chatlib.util.Debugger;
import com.tormerio.gvoice.GVoice;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.GoogleSession;
import org.jivesoftware.smackx.packet.GoogleSmsNotify;
import org.jivesoftware.smackx.packet.GtalkAvatarHash;
import org.jivesoftware.smackx.packet.GtalkCaps;
import org.jivesoftware.smackx.packet.MoVersion;
import org.jivesoftware.smackx.packet.RedirectJid;
import org.jivesoftware.smackx.provider.GoogleJingleInfoProvider;
import org.jivesoftware.smackx.provider.GoogleSessionProvider;
import org.jivesoftware.smackx.provider.MoVersionProvider;
import org.jivesoftware.smackx.provider.RedirectJidProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

/** Signs in to Google Voice (ClientLogin) and Google Talk (XMPP) with one Google account. */
public class ChatLogin {
	public static XMPPConnection connection;

	public enum LoginResultInfo {
		SUCCESS, NETWORK_ERROR, USER_OR_PASS_WRONG, MISSING_PASS, MISSING_USERNAME, ACCOUNTDISABLED, WEBLOGINREQUIRED, INVALIDSECONDFACTOR
	}

	public static synchronized LoginResultInfo login(String username, String password, StatusInfo.Type status) {
		if (username == null || username.trim().length() == 0)
			return LoginResultInfo.MISSING_USERNAME;
		if (password == null || password.length() == 0)
			return LoginResultInfo.MISSING_PASS;
		logout();
		MeStatus.MyStatus = StatusInfo.Type.CONNECTING;
		LoginResultInfo result = LoginResultInfo.NETWORK_ERROR;
		try {
			switch (new GVoice().login(username, password)) {
			case Success:
				result = connect(username.trim(), password);
				break;
			case U_or_P_Wrong:
				result = LoginResultInfo.USER_OR_PASS_WRONG;
				break;
			case WebLoginRequired:
				result = LoginResultInfo.WEBLOGINREQUIRED;
				break;
			case AccountDisabled:
				result = LoginResultInfo.ACCOUNTDISABLED;
				break;
			case InvalidSecondFactor:
				result = LoginResultInfo.INVALIDSECONDFACTOR;
				break;
			default:
				break;
			}
		} finally {
			if (result == LoginResultInfo.SUCCESS)
				MeStatus.setStatus(status, null);
			else
				MeStatus.MyStatus = StatusInfo.Type.OFFLINE;
		}
		return result;
	}

	private static LoginResultInfo connect(String username, String password) {
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider("c", "http://jabber.org/protocol/caps", new GtalkCaps.Provider());
		providers.addExtensionProvider("x", "vcard-temp:x:update", new GtalkAvatarHash.Provider());
		providers.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		providers.addIQProvider(GoogleSmsNotify.ELEMENTNAME, GoogleSmsNotify.NAMESPACE, GoogleSmsNotify.class);
		// friend requests wait for the user's answer (AddGtalkFriendActivity)
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		String[] parts = username.split("@", 2);
		ConnectionConfiguration config = new ConnectionConfiguration(Data.Global.dataManager.getGoogleTalkHost(),
				Data.Global.dataManager.getGoogleTalkPort(), parts.length > 1 ? parts[1] : "gmail.com");
		config.setTruststoreType(Data.getTrustStoreType());
		if (System.getProperty("javax.net.ssl.trustStore") != null)
			config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
		config.setSendPresence(false);
		config.setReconnectionAllowed(false);
		final XMPPConnection conn = new XMPPConnection(config);
		try {
			conn.connect();
		} catch (XMPPException e) {
			Debugger.e("ChatLogin", "connect: " + e);
			return LoginResultInfo.NETWORK_ERROR;
		}
		try {
			// the server's sign-in mechanisms arrive after TLS is set up, on the connection's reader thread
			for (long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout(); System
					.currentTimeMillis() < end && !conn.getSASLAuthentication().hasNonAnonymousAuthentication();)
				Thread.sleep(20);
			conn.login(parts[0], password, Data.Global.dataManager.getClientTag());
		} catch (Exception e) {
			Debugger.e("ChatLogin", "login: " + e);
			conn.disconnect();
			return LoginResultInfo.USER_OR_PASS_WRONG;
		}
		// roster pushes and the contacts' presences, before our own presence makes the server send theirs
		conn.addPacketListener(new RosterListener(),
				new AndFilter(new PacketTypeFilter(RosterPacket.class), new IQTypeFilter(IQ.Type.SET)));
		conn.addPacketListener(new PresenceListener(), new PacketTypeFilter(Presence.class));
		conn.addPacketListener(new MessageListener(), new PacketTypeFilter(Message.class));
		conn.addPacketListener(new GoogleSmsNotifyListener(), new PacketTypeFilter(GoogleSmsNotify.class));
		conn.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
				closed(conn);
			}

			public void connectionClosedOnError(Exception e) {
				closed(conn);
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		addCalls(conn);
		connection = conn;
		return LoginResultInfo.SUCCESS;
	}

	/** Talk and Voice calls over this connection: Google's session IQs and their parts reach XMPPSessionManager. */
	private static void addCalls(XMPPConnection conn) {
		ProviderManager providers = ProviderManager.getInstance();
		providers.addIQProvider(GoogleSession.ELEMENTNAME, GoogleSession.NAMESPACE, new GoogleSessionProvider());
		providers.addIQProvider("query", "google:jingleinfo", new GoogleJingleInfoProvider());
		providers.addExtensionProvider(MoVersion.ELEMENTNAME, MoVersion.NAMESPACE, new MoVersionProvider());
		providers.addExtensionProvider(RedirectJid.ELEMENTNAME, RedirectJid.NAMESPACE, new RedirectJidProvider());
		XMPPSessionManager.instance.setApplicationContext(Data.Global.context);
		XMPPSessionManager.instance.setXMPPConnection(conn);
		XMPPSessionManager.instance.AddListener(conn);
	}

	/** Checks the connection still carries: a ping to the server (XEP-0199); a dead one closes and says so. */
	public static void ping() {
		XMPPConnection conn = connection;
		if (conn == null || !conn.isConnected())
			return;
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns=\"urn:xmpp:ping\"/>";
			}
		};
		ping.setTo(conn.getServiceName());
		conn.sendPacket(ping);
	}

	private static void closed(XMPPConnection conn) {
		if (connection != conn)
			return;
		connection = null;
		MeStatus.MyStatus = StatusInfo.Type.OFFLINE;
		if (Data.Global.context != null)
			Data.Global.context.sendBroadcast(new Intent(Data.Action.GtalkConClosed));
	}

	public static synchronized void logout() {
		XMPPConnection conn = connection;
		connection = null;
		MeStatus.MyStatus = StatusInfo.Type.OFFLINE;
		ChatContact.getGTalkFriendList().clear();
		if (conn != null)
			conn.disconnect();
	}
}
