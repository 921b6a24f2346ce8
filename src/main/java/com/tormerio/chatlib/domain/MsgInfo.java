package com.tormerio.chatlib.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgInfo implements Parcelable {
	public enum Type {
		Online, Offline
	}

	private Type type;
	private String from;
	private String content;
	private long time;

	public static final Parcelable.Creator<MsgInfo> CREATOR = new Parcelable.Creator<MsgInfo>() {
		@Override
		public MsgInfo createFromParcel(Parcel in) {
			MsgInfo info = new MsgInfo();
			info.from = in.readString();
			info.content = in.readString();
			info.time = in.readLong();
			return info;
		}

		@Override
		public MsgInfo[] newArray(int size) {
			return new MsgInfo[size];
		}
	};

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void recycle() {
		from = content = null;
		time = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(content);
		dest.writeLong(time);
	}
}
