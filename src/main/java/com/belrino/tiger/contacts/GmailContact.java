/*
 * Contact keyed by its account string. Its display name is resolved from the custom name, then the
 * nickname, then the account, and it also holds presence, status, avatar and several flags. Its
 * state is parceled in a fixed field order that CREATOR reads back in the same order. Hidden state
 * is reported to the ContactManager singleton, and equality compares account keys.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.manager.ContactManager;

public class GmailContact implements IGmailContact {

	private String account;
	private String rawName;

	/**
	 * rawName and account both start as the given account; the display name resolves to the
	 * account because the custom name and nickname are still null.
	 */
	public GmailContact(long contactId, String account) {
		this.rawName = account;
		this.contactId = contactId;
		this.account = account;
		updateDisplayName();

	}

	/**
	 * Replaces the resolved display name with the given one and starts presence at OFFLINE; the
	 * first argument is stored as contactId.
	 */
	public GmailContact(long contactType, String account, String displayName) {
		this(contactType, account);
		this.displayName = displayName;
		this.presence = Presence.OFFLINE;
	}

	public GmailContact(long contactType, String account, String displayName, boolean selected) {
		this(contactType, account, displayName);
		this.starred = selected;
	}

	/**
	 * The hidden argument is stored in visible, which isHidden returns.
	 */
	public GmailContact(long contactId, String account, String displayName, boolean selected, boolean hidden) {
		this(contactId, account, displayName, selected);
		this.visible = hidden;
	}
	
	/**
	 * Priority is the custom name, then the nickname, then the account; for example, a nickname
	 * with an empty custom name wins. setNickname and setCustomName rerun this, which replaces any
	 * display name passed to a constructor.
	 */
	private void updateDisplayName(){
		if(!TextUtils.isEmpty(customName)){
			displayName = customName;
		}else if(!TextUtils.isEmpty(nickname)){
			displayName = nickname;
		}else{
			displayName = account;
		}
	}

	private String displayName;
	private String customName;
	private String nickname;
	private String statusText;
	private String personalMessage;
	private Presence presence;
	private byte[] avatar;
	private String emailAddress;
	private boolean favorite;
	private boolean starred;
	private boolean visible;
	private boolean online;
	private long contactId;
	private boolean appUser;

	@Override
	public String getContactKey() {
		return account;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getPhotoUri() {
		return displayName;
	}

	@Override
	public boolean isSelected() {
		return starred;
	}

	@Override
	public boolean isHidden() {
		return visible;
	}

	//
	// Parcelable implementation
	//

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match createFromParcel exactly. A null presence is written as OFFLINE,
	 * and the avatar is written as its length, followed by its bytes only when that length is
	 * above zero. The custom name, email address, favorite and appUser are not written and come
	 * back at their defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.contactId);
		dest.writeString(this.account);
		dest.writeString(this.rawName);
		dest.writeString(this.displayName);
		dest.writeInt(this.starred ? 1 : 0);
		dest.writeInt(this.visible ? 1 : 0);
		dest.writeString(this.nickname);
		dest.writeInt(this.online ? 1 : 0);
		dest.writeInt((this.presence != null ? this.presence : Presence.OFFLINE).getValue());
		dest.writeString(this.statusText);
		dest.writeString(this.personalMessage);

		int avatarSize = ((avatar != null) ? avatar.length : 0);
		dest.writeInt(avatarSize);
		if (avatarSize > 0) {
			dest.writeByteArray(this.avatar);
		}
	}

	public static final Parcelable.Creator<GmailContact> CREATOR = new Parcelable.Creator<GmailContact>() {
		@Override
		public GmailContact createFromParcel(Parcel in) {

			long contactId = in.readLong();
			String account = in.readString();
			String rawName = in.readString();
			String displayName = in.readString();
			boolean starred = (in.readInt() == 1);
			GmailContact contact = new GmailContact(contactId, account, displayName, starred);
			contact.rawName = rawName;

			boolean visible = (in.readInt() == 1);
			// Goes through setHidden, so unparceling also reports the flag to ContactManager.
			contact.setHidden(visible);

			String nickname = in.readString();
			contact.nickname = nickname;

			boolean online = (in.readInt() == 1);
			contact.online = online;

			// A value with no matching constant leaves presence null.
			Presence presence = Presence.fromValue(in.readInt());
			contact.presence = presence;

			contact.statusText = in.readString();
			contact.setPersonalMessage(in.readString());

			int avatarSize = in.readInt();
			// A size of zero leaves avatar null, whether the written contact had a null or an
			// empty array.
			if (avatarSize > 0) {
				byte[] avatar = new byte[avatarSize];
				in.readByteArray(avatar);
				contact.setAvatar(avatar);
			}
			return contact;
		}

		@Override
		public GmailContact[] newArray(int size) {
			return new GmailContact[size];
		}

	};

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof GmailContact) {
			// TextUtils.equals treats two null accounts as equal.
			result = TextUtils.equals(this.getContactKey(), ((GmailContact) o).getContactKey());
		}
		return result;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	@Override
	public boolean isOnline() {
		return online;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public Presence getPresence() {
		return presence;
	}

	@Override
	public String getStatusText() {
		return statusText;
	}

	@Override
	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public String getCustomName() {
		return customName;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public long getContactId() {
		return contactId;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Recomputes the display name, so a name passed to a constructor is dropped.
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
		updateDisplayName();
	}

	public void setCustomName(String customName) {
		this.customName = customName;
		updateDisplayName();
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

	/**
	 * Stores the flag in visible and forwards it to ContactManager under the account key.
	 */
	@Override
	public void setHidden(boolean hidden) {
		this.visible = hidden;
		ContactManager.getInstance().setContactHidden(account, visible);
	}

	@Override
	public boolean isAppUser() {
		return appUser;
	}

	public void setAppUser(boolean appUser) {
		this.appUser = appUser;
	}

	/**
	 * Persists this contact through the ContactManager singleton.
	 */
	public void save() {
		ContactManager.getInstance().saveContact(this);
	}

}
