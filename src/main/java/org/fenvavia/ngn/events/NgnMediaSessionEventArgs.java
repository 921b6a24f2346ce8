package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnMediaSessionEventArgs implements Parcelable {
	private final long sessionId;
	private final NgnMediaSessionEventTypes eventType;
	private final String phrase;
	private final String sdp;

	public NgnMediaSessionEventArgs(long sessionId, NgnMediaSessionEventTypes eventType, String phrase, String sdp) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.phrase = phrase;
		this.sdp = sdp;
	}

	public static final Parcelable.Creator<NgnMediaSessionEventArgs> CREATOR = new Parcelable.Creator<NgnMediaSessionEventArgs>() {
		public NgnMediaSessionEventArgs createFromParcel(Parcel in) {
			return new NgnMediaSessionEventArgs(in.readLong(), NgnMediaSessionEventTypes.values()[in.readInt()],
					in.readString(), in.readString());
		}

		public NgnMediaSessionEventArgs[] newArray(int size) {
			return new NgnMediaSessionEventArgs[size];
		}
	};

	public NgnMediaSessionEventTypes getEventType() {
		return eventType;
	}

	public String getPhrase() {
		return phrase;
	}

	public String getSdpStr() {
		return sdp;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
		dest.writeInt(eventType.ordinal());
		dest.writeString(phrase);
		dest.writeString(sdp);
	}
}
