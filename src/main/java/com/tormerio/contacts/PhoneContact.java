/*
 * Adds to the contact base two content lists, split by content type, plus Parcelable support.
 * Equality and hash code depend only on the contact key, so contacts with the same key but
 * different names count as equal in sets and maps. writeToParcel and CREATOR must keep fields in
 * the same order; CREATOR rebuilds through the constructor and setters, using setHiddenState so
 * unparceling never writes to the contact cache.
 */
package com.tormerio.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tormerio.contacts.api.IPhoneContact;

import java.util.ArrayList;

public class PhoneContact extends ContactBase implements IPhoneContact {
	/**
	 * Holds type 0 content, returned by getPhoneNumbers; contentsType1 holds type 1 content,
	 * returned by getEmails.
	 */
	private ArrayList<HSContactContent> contentsType0;
	private ArrayList<HSContactContent> contentsType1;

	public PhoneContact(String id, String name, long timestamp, String phoneNumber,
	                    boolean isSelected) {
		super(id);
		setDisplayName(name);
		setTimestamp(timestamp);
		setPhoneNumber(phoneNumber);
		setSelected(isSelected);
		contentsType0 = new ArrayList<HSContactContent>();
		contentsType1 = new ArrayList<HSContactContent>();
	}

	public PhoneContact(String id, String name, long timestamp, String phoneNumber,
	                    boolean isSelected, boolean isHidden) {
		this(id, name, timestamp, phoneNumber, isSelected);
		// Uses setHiddenState rather than setHidden so building a contact does not write to the
		// contact cache.
		setHiddenState(isHidden);
	}

	/**
	 * Content of any type other than 0 or 1 is silently dropped; a null content throws
	 * NullPointerException.
	 */
	public void addContent(HSContactContent content) {
		if (content.getType() == 0) {
			contentsType0.add(content);
		}
		if (content.getType() == 1) {
			contentsType1.add(content);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof PhoneContact) {
			PhoneContact phCt = (PhoneContact) o;
			isEqual = TextUtils.equals(this.getContactKey(), phCt.getContactKey());
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		String key = getContactKey();
		// A null key hashes to 0, matching equals, where TextUtils.equals treats two null keys as
		// equal.
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public ArrayList<HSContactContent> getPhoneNumbers() {
		// Returns the live list, so changes made by callers alter this contact; createFromParcel
		// relies on this to fill the list in place.
		return contentsType0;
	}

	@Override
	public ArrayList<HSContactContent> getEmails() {
		return contentsType1;
	}

	@Override
	public String toString() {
		return getDisplayName() + ": " + getContactKey();
	}

	/**
	 * Booleans are written as 1 or 0, and the reader treats only 1 as true; the two typed lists
	 * come after the scalar fields.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(getDisplayName());
		parcel.writeLong(getTimestamp());
		parcel.writeString(getPhoneNumber());
		parcel.writeInt(isSelected() ? 1 : 0);
		parcel.writeString(getContactKey());
		parcel.writeString(getLabel());
		parcel.writeInt(isPrimary() ? 1 : 0);
		parcel.writeString(getPhotoUri());
		parcel.writeInt(isHidden() ? 1 : 0);
		
		parcel.writeTypedList(getPhoneNumbers());
		parcel.writeTypedList(getEmails());
		parcel.writeInt(isAppUser() ? 1 : 0);
	}

	public static final Parcelable.Creator<PhoneContact> CREATOR = new Parcelable.Creator<PhoneContact>() {

		@Override
		public PhoneContact createFromParcel(Parcel parcel) {
			String name = parcel.readString();
			long timestamp = parcel.readLong();
			String phoneNumber = parcel.readString();
			boolean isSelected = parcel.readInt() == 1;
			String contactKey = parcel.readString();

			// The constructor creates empty content lists that readTypedList then fills from the
			// parcel.
			PhoneContact pc = new PhoneContact(contactKey, name, timestamp, phoneNumber, isSelected);

			pc.setLabel(parcel.readString());
			pc.setPrimary(parcel.readInt() == 1);
			pc.setPhotoUri(parcel.readString());
			// setHiddenState keeps unparceling free of cache writes, unlike setHidden.
			pc.setHiddenState(parcel.readInt() == 1);
			
			parcel.readTypedList(pc.getPhoneNumbers(), HSContactContent.CREATOR);
			parcel.readTypedList(pc.getEmails(), HSContactContent.CREATOR);
			pc.setAppUser(parcel.readInt() == 1);
			return pc;
		}

		@Override
		public PhoneContact[] newArray(int size) {
			return new PhoneContact[size];
		}
	};
}
