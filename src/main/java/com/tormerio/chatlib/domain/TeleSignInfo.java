package com.tormerio.chatlib.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class TeleSignInfo implements Parcelable {
	public enum Type {
		INCOMING_CALL, ANSWER_CALL, END_CALL, REJECT_CALL
	}

	private String from;
	private long time;
	private String terminateMsg;
	private Type signType;

	public static final Parcelable.Creator<TeleSignInfo> CREATOR = new Parcelable.Creator<TeleSignInfo>() {
		@Override
		public TeleSignInfo createFromParcel(Parcel in) {
			TeleSignInfo info = new TeleSignInfo();
			info.from = in.readString();
			info.time = in.readLong();
			info.terminateMsg = in.readString();
			int type = in.readInt();
			info.signType = type < 0 ? null : Type.values()[type];
			return info;
		}

		@Override
		public TeleSignInfo[] newArray(int size) {
			return new TeleSignInfo[size];
		}
	};

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTerminateMsg() {
		return terminateMsg;
	}

	public void setTerminateMsg(String terminateMsg) {
		this.terminateMsg = terminateMsg;
	}

	public Type getSignType() {
		return signType;
	}

	public void setSignType(Type signType) {
		this.signType = signType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeLong(time);
		dest.writeString(terminateMsg);
		dest.writeInt(signType == null ? -1 : signType.ordinal());
	}
}
