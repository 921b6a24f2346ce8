package com.tormerio.chatlib.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class GTalkFriend implements Parcelable {
	private String user;
	private String nickname;
	private boolean pending;

	public static final Parcelable.Creator<GTalkFriend> CREATOR = new Parcelable.Creator<GTalkFriend>() {
		@Override
		public GTalkFriend createFromParcel(Parcel in) {
			GTalkFriend friend = new GTalkFriend();
			friend.user = in.readString();
			friend.nickname = in.readString();
			friend.pending = in.readInt() == 1;
			return friend;
		}

		@Override
		public GTalkFriend[] newArray(int size) {
			return new GTalkFriend[size];
		}
	};

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(nickname);
		dest.writeInt(pending ? 1 : 0);
	}
}
