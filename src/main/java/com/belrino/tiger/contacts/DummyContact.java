/*
 * Placeholder contact keyed by its name. isSelected reports the enabled flag and isHidden reports
 * the selected flag. Only the name and the enabled flag are parceled, and equality compares keys,
 * so two placeholders with the same name are equal.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrino.tiger.api.IDummyContact;

public class DummyContact implements IDummyContact {

	private String name;
	private String nickname;
	private boolean selected;
	private boolean enabled;
	private String key;

	public DummyContact(String name, boolean enabled) {
		// The key is a fixed prefix plus the name, so it is rebuilt identically when a parcel is
		// read back.
		this.key = "dummy_contact_" + name;
		this.name = name;
		this.enabled = enabled;
	}

	@Override
	public String getContactKey() {
		return key;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getPhotoUri() {
		return nickname;
	}

	@Override
	public boolean isSelected() {
		return enabled;
	}

	@Override
	public boolean isHidden() {
		return selected;
	}

	//
	// Parcelable implementation
	//

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The hidden flag is not written, so it comes back false after unparceling.
		dest.writeString(getDisplayName());
		dest.writeInt(isSelected() ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof DummyContact) {
			result = this.getContactKey().equals(((DummyContact) o).getContactKey());
		}
		return result;
	}

	public static final Parcelable.Creator<DummyContact> CREATOR = new Parcelable.Creator<DummyContact>() {
		@Override
		public DummyContact createFromParcel(Parcel in) {
			String displayName = in.readString();
			boolean enabled = (in.readInt() == 1);

			DummyContact contact = new DummyContact(displayName, enabled);

			return contact;
		}

		@Override
		public DummyContact[] newArray(int size) {
			return new DummyContact[size];
		}

	};

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setHidden(boolean selected) {
		this.selected = selected;
	}

	public boolean isAppUser() {
		return false;
	}

}
