/*
 * Manages the contact list of the XMPP connection held in ChatLogin.connection. It builds a cached
 * friend list from the roster and loads vCards. It adds contacts, removes them and answers
 * subscription requests by sending roster IQ and presence packets through Data.safetySendPacket.
 * It also sends invitations in batches of at most 100 to an HTTP invite server. Each request is a
 * JSON object, AES-encrypted with a key from Data.Global.dataManager, then Base64 and URL encoded
 * into the query string. Failures inside the try blocks are caught and reported as an enum value,
 * false, or an empty result.
 */
package com.tormerio.chatlib;

import android.util.Log;

import com.tormerio.chatlib.domain.GTalkFriend;
import com.tormerio.chatlib.domain.GTalkVcard;
import com.tormerio.chatlib.domain.Invitee;
import com.tormerio.chatlib.util.Debugger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.fenvavia.ngn.utils.MediaDebug;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.RosterPacket.Item;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatContact {

	private static String TAG = ChatContact.class.getSimpleName();

	public ChatContact() {
	}

	/**
	 * Outcomes of inviteGtalkFriend; YOUSELF is chosen when the invitee equals the logged-in
	 * user's bare JID.
	 */
	public enum InviteType {
		SENT, YOUSELF, FRIENDS, MALFORMED_USER, NETWORK_ERROR
	}

	public enum RemoveType {
		SENT, NETWORK_ERROR
	}

	/**
	 * Returns null unless the key is exactly 16 characters, which gives a 128-bit AES key only
	 * when each character encodes to one byte in the default charset. The cipher uses the
	 * provider's default AES mode and padding. The ciphertext is returned Base64 encoded, ready
	 * for URL encoding by the invite request.
	 */
	public static String encrypt(String data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		String base64EncryptedString = null;
		if (key == null || key.length() != 16)
			return null;
		byte[] keyBytes = key.getBytes();
		SecretKey secretKey = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encryptedBytes = cipher.doFinal(data.getBytes());
		base64EncryptedString = Base64.encodeBytes(encryptedBytes);
		return base64EncryptedString;
	}

	/**
	 * Shared cache of GTalkFriend objects, read and rebuilt only inside the synchronized getter
	 * below.
	 */
	private static Vector gtalkFriendList = null;

	public synchronized static Vector getGTalkFriendList() {
		if (gtalkFriendList == null) {
			gtalkFriendList = new Vector();
		}
		// The roster is read only when the cache is empty. Once it holds entries, later calls
		// return it unchanged. If there is no connected roster, the empty list is returned and the
		// next call tries again.
		if (gtalkFriendList.isEmpty()) {
			gtalkFriendList = new Vector();
			try {
				Roster roster = null;
				if (ChatLogin.connection != null
						&& ChatLogin.connection.isConnected()) {
					roster = ChatLogin.connection.getRoster();
				}
				if (roster != null) {
					Collection<RosterEntry> entries = roster.getEntries();
					GTalkFriend gtalkFriend = null;
					for (RosterEntry entry : entries) {
						// Entries of type both are mutual subscriptions and are stored as
						// confirmed friends.
						if (entry.getType() == RosterPacket.ItemType.both) {
							gtalkFriend = new GTalkFriend();
							gtalkFriend.setUser(entry.getUser());
							gtalkFriend.setNickname(entry.getName());
							gtalkFriend.setPending(false);
							gtalkFriendList.add(gtalkFriend);
						} else if (entry.getType() == RosterPacket.ItemType.none
								&& entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
							gtalkFriend = new GTalkFriend();
							gtalkFriend.setUser(entry.getUser());
							gtalkFriend.setNickname(entry.getName());
							gtalkFriend.setPending(true);
							gtalkFriendList.add(gtalkFriend);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return gtalkFriendList;
	}

	/**
	 * The vCard is loaded only when the connection is authenticated. Otherwise vCard stays null,
	 * the avatar-hash step throws into the catch, and the returned GTalkVcard has no fields set.
	 */
	public static GTalkVcard getGtalkVard(String user) {
		GTalkVcard gVcard = new GTalkVcard();
		VCard vCard = null;
		try {
			if (ChatLogin.connection.isAuthenticated()) {
				vCard = new VCard();
				vCard.load(ChatLogin.connection, user);
			}
			if (vCard != null && vCard.getAvatar() != null) {
				gVcard.setAvatar(vCard.getAvatar());
			}
			gVcard.setAvatarHash(vCard.getAvatarHash());
			gVcard.setFormatterName(vCard.getField("FN"));
		} catch (Exception e) {
			Debugger.e(TAG, e.getMessage());
		}
		return gVcard;
	}

	public static InviteType inviteGtalkFriend(String invitees) {
		if (!invitees.contains("@"))
			invitees += "@gmail.com";

		if (Data.isDebugging())
			Log.i("inviteFriends", invitees);

		if (!Data.checkEmail(invitees))
			return InviteType.MALFORMED_USER;

		try {
			if (ChatLogin.connection.getUser().split("\\/", 2)[0]
					.equalsIgnoreCase(invitees))
				return InviteType.YOUSELF;
			// The contact is first added to the roster with a SET. If that packet cannot be sent,
			// no subscribe presence goes out and NETWORK_ERROR is returned.
			RosterPacket packet = new RosterPacket();
			Item rosterItem = new Item(invitees, null);
			packet.setType(IQ.Type.SET);
			packet.addRosterItem(rosterItem);

			if (!Data.safetySendPacket(packet))
				return InviteType.NETWORK_ERROR;

			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(invitees);
			if (Data.safetySendPacket(subscribe))
				return InviteType.SENT;
			else
				return InviteType.NETWORK_ERROR;

		} catch (Exception e) {
			e.printStackTrace();
			return InviteType.NETWORK_ERROR;

		}
	}
	
	/**
	 * Largest number of invitees sent to the invite server in one request.
	 */
	private static final int MaxServerPerInvite = 100;

	/** @category Belrino Invite friends */

	private static boolean inviteBelriNoFriendPerBatch(String inviterEmail,String inviterName, List inviteelist) {
		JSONObject sendJSON = new JSONObject();
		try {
			sendJSON.put("action", "add");
			sendJSON.put("bundleId", Data.getPackName());
			sendJSON.put("platform", "Android");
			inviterName = Data.capitalizeFirstLetter(inviterName.trim());
			inviterName = URLEncoder.encode(inviterName);
			sendJSON.put("inviterName", inviterName);
			sendJSON.put("inviterEmail", URLEncoder.encode(inviterEmail));
			
			JSONArray inviteeArray = new JSONArray();
			for(Object obj:inviteelist){
				Invitee invitee = (Invitee)obj;
				JSONObject inviteeJSON = new JSONObject();
				inviteeJSON.put("email", URLEncoder.encode(invitee.email));
				inviteeJSON.put("name", URLEncoder.encode(Data.capitalizeFirstLetter(invitee.name.trim())));
				inviteeArray.put(inviteeJSON);
			}
			sendJSON.put("invitees", inviteeArray);
	
			MediaDebug.Log(sendJSON.toString());
	
			// encrypt returns null when this key is not 16 characters long.
			String key = Data.Global.dataManager.getAESKey();
			String data = encrypt(sendJSON.toString(), key);
			String inviteServer = Data.Global.dataManager.getInviteServerAddress();
			inviteServer = inviteServer + "?" + "data" + "=" +URLEncoder.encode(data);
			MediaDebug.Log(inviteServer);
			URL url = new URL(inviteServer);
			URLConnection localURLConnection = url.openConnection();
			HttpURLConnection httpURLConnection = (HttpURLConnection) localURLConnection;
			// The connection keeps HttpURLConnection's default GET method, so the whole encrypted
			// payload travels in the query string.
			httpURLConnection.connect();
			int response = httpURLConnection.getResponseCode();
			MediaDebug.Log(inviteServer + " - " + httpURLConnection.getResponseMessage());
			if (response == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpURLConnection.getInputStream();
				if (null == inputStream) {
					MediaDebug.Log(inviteServer
							+ " : "
							+ httpURLConnection.getResponseMessage()
							+ "("
							+ response
							+ ") : InputStream was null : exiting.");
					return false;
				}
	
				BufferedReader reader;
	
				reader = new BufferedReader(new InputStreamReader(inputStream));
	
				// Only the first line of the body is parsed; the server reply is expected as a
				// single JSON line.
				String line = reader.readLine();
				if (line != null) {
					MediaDebug.Log(line);
					JSONObject result = new JSONObject(line);
					JSONObject resultjson = (JSONObject) result.get("result");
					int statusCode = resultjson.getInt("statusCode");
					String desc = resultjson.getString("desc");
					if (statusCode == 200 && "OK".equals(desc)) {
						reader.close();
						return true;
					}
					reader.close();
					return false;
				} else {
					reader.close();
					return false;
				}
			} else {
				MediaDebug.Log("invite Belrino friend failure! : " + httpURLConnection.getResponseMessage()
						+ "(" + response + ")");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Rejects null or empty arguments with exceptions, then splits the list into full batches plus
	 * a remainder. For example, 250 invitees give batchCount 2 and left 50, so the batches are
	 * [0,100), [100,200) and [200,250).
	 */
	public static boolean inviteBelrinoFriend(String inviterEmail,String inviterName,ArrayList inviteelist){
		
		if(inviterEmail == null)
			throw new NullPointerException("inviterEmail is null!");
		
		if(inviterName == null)
			throw new NullPointerException("inviterName is null!");
		
		if(inviteelist == null)
			throw new NullPointerException("inviteelist is null!");
		
		if(inviterEmail.length() ==0)
			throw new IllegalArgumentException("inviterEmail is empty!");
		
		if(inviterName.length() ==0)
			throw new IllegalArgumentException("inviterName is empty!");
		
		if(inviteelist.size() ==0)
			throw new IllegalArgumentException("inviteelist is empty!");
		int invitees = inviteelist.size();
		int batchCount = invitees / MaxServerPerInvite;
		int left = invitees % MaxServerPerInvite;
		boolean isOK = true;
		// A failed batch only clears isOK; the loop keeps sending the remaining batches.
		for (int i = 0; i < batchCount; i++) {
			if (!inviteBelriNoFriendPerBatch(inviterEmail, inviterName,
					inviteelist.subList(i * MaxServerPerInvite,
					i*MaxServerPerInvite+MaxServerPerInvite))) {
				isOK = false;
			}	
		}
		
		if(left==0)
			return isOK;
		
		// The remainder batch is sent only when the size is not a multiple of 100, and its failure
		// alone makes the result false.
		if (!inviteBelriNoFriendPerBatch(inviterEmail, inviterName,
				inviteelist.subList(invitees-left, invitees)))
			return false;
		return isOK;
		
	}

	/**
	 * Sends a roster SET whose item type is remove, so the entry is deleted from the roster. SENT
	 * means only that the packet was handed to a connected connection, not that the server
	 * confirmed it.
	 */
	public static RemoveType removePendingContact(String contact) {
		if (!contact.contains("@"))
			contact += "@gmail.com";

		if (Data.isDebugging())
			Log.i("removeFriends", contact);
		try {
			RosterPacket packet = new RosterPacket();
			Item rosterItem = new Item(contact, null);
			rosterItem.setItemType(ItemType.remove);
			packet.addRosterItem(rosterItem);
			packet.setType(IQ.Type.SET);

			if (!Data.safetySendPacket(packet))
				return RemoveType.NETWORK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return RemoveType.NETWORK_ERROR;
		}
		return RemoveType.SENT;
	}

	public static boolean dealBeingInvited(String user, boolean isAccepted) {

		boolean flag = false;
		try {
			RosterPacket packet = new RosterPacket();
			Item rosterItem = new Item(user, null);
			packet.addRosterItem(rosterItem);
			packet.setType(IQ.Type.SET);
			// The roster entry is written first. The subscribed or unsubscribed presence is sent
			// only if that succeeds, and true requires both sends.
			if (Data.safetySendPacket(packet)) {
				Presence presence;
				if (isAccepted) {
					presence = new Presence(Presence.Type.subscribed);
				} else {
					presence = new Presence(Presence.Type.unsubscribed);
				}
				presence.setTo(user);
				if (Data.safetySendPacket(presence)) {
					flag = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

}
