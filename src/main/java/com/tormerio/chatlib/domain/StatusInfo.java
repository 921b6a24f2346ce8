package com.tormerio.chatlib.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tormerio.chatlib.Data;

public class StatusInfo implements Parcelable {
	public enum Type {
		OFFLINE, BUSY, AWAY, ONLINE, CONNECTING
	}

	private String mood;
	private String avatarHash;
	private int priority;

	private String user;
	private Type status = Type.OFFLINE;
	private boolean beCanCall;

	public boolean isBeCanCall() {
		return beCanCall;
	}

	public void setBeCanCall(boolean beCanCall) {
		this.beCanCall = beCanCall;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRawUser() {
		return user == null ? null : user.split("\\/", 2)[0];
	}

	/** The resource of the client the presence came from ("" for a bare address). */
	public String getClientTag() {
		String[] parts = user == null ? new String[0] : user.split("\\/", 2);
		return parts.length > 1 ? parts[1] : "";
	}

	public Type getStatus() {
		return status;
	}

	public void setStatus(Type status) {
		this.status = status;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isGvPhoneClient() {
		return user != null && user.contains(Data.Global.ClientTag);
	}

	/** Whether this presence should show for the contact instead of the other: a newer one of the same client,
	 * a higher priority, or at equal priority a more available status. */
	public boolean isImportantThan(StatusInfo other) {
		if (other == null || user != null && user.equals(other.user))
			return true;
		if (priority != other.priority)
			return priority > other.priority;
		return status.ordinal() >= other.status.ordinal();
	}

	public void recycle() {
		user = mood = avatarHash = null;
		status = Type.OFFLINE;
	}

	public static final Parcelable.Creator<StatusInfo> CREATOR = new Parcelable.Creator<StatusInfo>() {
		@Override
		public StatusInfo createFromParcel(Parcel in) {
			StatusInfo info = new StatusInfo();
			info.user = in.readString();
			info.status = Type.values()[in.readInt()];
			info.mood = in.readString();
			info.avatarHash = in.readString();
			info.beCanCall = in.readInt() == 1;
			info.priority = in.readInt();
			return info;
		}

		@Override
		public StatusInfo[] newArray(int size) {
			return new StatusInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeInt(status.ordinal());
		dest.writeString(mood);
		dest.writeString(avatarHash);
		dest.writeInt(beCanCall ? 1 : 0);
		dest.writeInt(priority);
	}
}
