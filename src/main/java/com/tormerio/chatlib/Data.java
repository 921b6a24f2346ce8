/*
 * Holds process-wide static state and helpers for the chat library. These cover the e-mail
 * pattern, phone-number matching, the logged-in user's bare JID and a guarded packet send over
 * ChatLogin.connection. Nested holder classes keep mutable globals and broadcast action names.
 * Global.dataManager must be assigned before getPackName or Action is first used, because Action's
 * constants are built from the package name when that class initialises.
 */
package com.tormerio.chatlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tellenix.DataInterface;
import com.tormerio.chatlib.domain.StatusInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.util.HSLog;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.packet.Packet;

public class Data {
	private static Pattern pattern = Pattern
			.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

	public static String capitalizeFirstLetter(String original) {
		if (original == null)
			throw new NullPointerException();
		if (original.length() == 0)
			return "";
		String first = original.substring(0, 1);
		// The first character is used as the search text, so for "alice" it matches at index 0 and
		// yields "Alice".
		return original.replaceFirst(first, first.toUpperCase());
	}
	
	public static boolean checkEmail(String email) {
		if (email == null)
			return false;
		return pattern.matcher(email).matches();
	}

	public static String getPackName() {
		return Global.dataManager.getPacketName();
	}

	/**
	 * The platform default type is only logged; the returned value is "BKS" in every case.
	 */
	public static String getTrustStoreType() {
		String truststoreType = KeyStore.getDefaultType();
		MediaDebug.Log("truststoreType:" + truststoreType);
		if (truststoreType == null) {
			MediaDebug.Log("truststoreType is null,so using the BKS");
		}
		truststoreType = "BKS";
		return truststoreType;
	}

	public static String getUser() {
		if (ChatLogin.connection != null) {
			String username = ChatLogin.connection.getUser();
			if (username == null) {
				MediaDebug.Log("user is null when split username");
				return null;
			} else {
				username = username.split("\\/")[0];
			}
			return username;
		} else {
			MediaDebug.Log("connection is null when get username");
			return null;
		}
	}

	/**
	 * Reads the app's first signing certificate and sets Global.isDebugging when its issuer name
	 * contains "Android Debug". Any failure reading it sets the flag to false.
	 */
	private static void initDebugState() {
		Context context = Global.context;

		try {
			PackageManager pm = context.getPackageManager();
			Signature sig = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures[0];

			byte[] prinipalBytes = sig.toByteArray();

			ByteArrayInputStream baos = new ByteArrayInputStream(prinipalBytes);
			X509Certificate cert = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(baos);
			String subject = cert.getIssuerDN().toString();
			if (subject.contains("Android Debug")) {
				Global.isDebugging = true;
			} else {
				Global.isDebugging = false;
			}

		} catch (Exception ex) {
			Global.isDebugging = false;
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates to HSLog rather than reading Global.isDebugging.
	 */
	public static boolean isDebugging() {
		return HSLog.isDebugging();
	}

	/**
	 * Two JIDs match when their parts before the first '/' are equal, case-sensitively. A JID
	 * never matches a phone number. Two numbers are parsed with the default locale's country as
	 * region, and only an EXACT_MATCH counts. A parse failure leaves the result false.
	 */
	public static boolean isNumberMatch(String a, String b) {
		boolean isMatch = false;
		if (a == null || b == null)
			return isMatch;
		if (a.contains("@") && b.contains("@")) {
			isMatch = a.split("\\/", 2)[0].equals(b.split("\\/", 2)[0]);
		} else if (a.contains("@") || b.contains("@")) {
			return isMatch;
		} else {
			Locale k = Locale.getDefault();
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				PhoneNumber aNumber = phoneUtil.parse(a, k.getCountry());
				PhoneNumber bNumber = phoneUtil.parse(b, k.getCountry());
				isMatch = phoneUtil.isNumberMatch(aNumber, bNumber) == MatchType.EXACT_MATCH;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return isMatch;
	}

	/**
	 * Returns false without sending when the packet is null or there is no connected connection. A
	 * true result means only that the packet was passed to sendPacket.
	 */
	public static boolean safetySendPacket(Packet packet) {
		if (packet == null || ChatLogin.connection == null
				|| !ChatLogin.connection.isConnected())
			return false;
		ChatLogin.connection.sendPacket(packet);
		if (Data.isDebugging()) {
			MediaDebug.Log(packet + "has been sent ");
		}
		return true;
	}

	public static class Gvoice {
		public static String authToken;
		/**
		 * Atomic flags so several threads can test and set the fetching and cache states without a
		 * lock.
		 */
		public static AtomicBoolean isFetchingSms = new AtomicBoolean(false);
		public static AtomicBoolean isSMSNotifyCached = new AtomicBoolean(false);
	}

	public static class GoogleSession {
		public static String sessionInitator = null;

		/**
		 * Generated once per process, when this class is first loaded.
		 */
		public static String InitiateID = UUID.randomUUID().toString();
		public static boolean isAcceptAndRejectBlocked = false;
		public static String protocalVersion = "1.0";
	}

	public static class Global {
		public static DataInterface dataManager;
		/**
		 * Starts with '/', the separator that getUser and isNumberMatch split on.
		 */
		public static String ClientTag = "/BelriNo";
		public static String protocalVersion = "1.0";
		public static Context context;
		static Boolean isDebugging = HSLog.isDebugging();
		/**
		 * Concurrent maps, so status updates and reads may come from different threads;
		 * mutilStatusMap nests one status map per outer key.
		 */
		public static ConcurrentHashMap<String, StatusInfo> statusMap = new ConcurrentHashMap<String, StatusInfo>();
		public static ConcurrentHashMap<String, ConcurrentHashMap<String, StatusInfo>> mutilStatusMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, StatusInfo>>();
		public static boolean isTesting = false;
	}

	/**
	 * Each action is the app's package name plus a suffix, computed once when this class
	 * initialises.
	 */
	public static class Action {
		public static final String newGtalkMsg = Data.getPackName()
				+ ".newGtalkMsg";
		public static final String newGvoiceMsg = Data.getPackName()
				+ ".newGvoiceMsg";
		public static final String newLocalMsg = Data.getPackName()
				+ ".newLocalMsg";
		public static final String newGtalkPresence = Data.getPackName()
				+ ".newGtalkPresence";
		public static final String GtalkConClosed = Data.getPackName()
				+ ".GtalkConnectonClosed";
		public static final String GtalkVoice = Data.getPackName()
				+ ".GtalkVoice";
		public static final String GoogleVoice = Data.getPackName()
				+ ".GoogleVoice";
		public static final String RingBackTone = Data.getPackName()
				+ ".RingBackTone";
		public static final String InvitationResult = Data.getPackName()
				+ ".InvitationResult";
		public static final String Invitated = Data.getPackName() + ".Invited";
		public static final String MediaReady = Data.getPackName()
				+ ".MediaReady";
		public static final String MissedCall = Data.getPackName()
				+ ".MissedCall";
		public static final String RosterChanged = Data.getPackName()
				+ ".RosterChanged";
		public static final String MediaPacketTimeOut = Data.getPackName()
				+ ".MediaPacketTimeOut";
		public static final String MediaPacketError = Data.getPackName()
				+ ".MediaPacketError";
		public static final String PeerGtalkOffline = Data.getPackName()
				+ ".PeerGtalkOffline";
		public static final String RedirectError = Data.getPackName()
				+ ".RedirectError";
		public static final String URL_is_NULL = Data.getPackName()
				+ ".URL_is_NULL";

	}

	/**
	 * Extra keys paired with the Action names; these are plain strings with no package prefix.
	 */
	public static class ActionKey {
		public static final String newGtalkMsgKey = "GtalkMsg";
		public static final String newGvoiceMsgKey = "GvoiceMsg";
		public static final String newLocalMsgKey = "LocalMsg";
		public static final String newGtalkPresenceKey = "GtalkPresence";
		public static final String GtalkConClosedKey = "GtalkConnectonClosed";
		public static final String GtalkVoiceKey = "GtalkVoice";
		public static final String GoogleVoiceKey = "GoogleVoice";
		public static final String InvitationResultKey = "InvitationResult";
		public static final String Invitated = "Invited";
		public static final String RosterChanged = "rosterChangedList";
	}

	public static class Flurry {
		public static String MediaReady_NAT_TYPE;
		public static String ICE_NAT_TYPE;
		public static String Final_Codec;
		public static long GotStunIPTime;
		public static long GotFirstICETime;
		public static long GotRelayIPTime;
		public static long SessionStartTime;
	}
}
