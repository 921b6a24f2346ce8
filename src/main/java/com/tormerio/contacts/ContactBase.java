/*
 * Holds the fields common to every contact record: a key fixed at construction plus mutable
 * display data and flags, exposed mostly through final accessors so subclasses cannot override
 * them. Only setHidden reaches beyond the object, also writing the flag to the contact cache keyed
 * by the contact key parsed as a long, while setHiddenState changes the field alone.
 */
package com.tormerio.contacts;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.cache.HSContactCacheManager;

public abstract class ContactBase implements IContactBase {
	/**
	 * Has no setter, so the key set in the constructor stays for the object's lifetime.
	 */
	private String contactKey;
	private String displayName;
	private String photoUri;
	private boolean selected;
	private boolean hidden;
	private long timestamp;
	private String label;
	private String phoneNumber;
	private boolean primary;
	private boolean appUser;

	/**
	 * Only the key is set here; every other field starts at null, false or zero until a setter
	 * runs.
	 */
	protected ContactBase(String contactId) {
		this.contactKey = contactId;
	}

	@Override
	public final String getContactKey() {
		return contactKey;
	}
	
	@Override
	public final boolean isSelected() {
		return selected;
	}
	
	@Override
	public final boolean isHidden() {
		return hidden;
	}
	
	public final boolean isPrimary() {
		return primary;
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}

	@Override
	public final String getPhotoUri() {
		return photoUri;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String getLabel() {
		return label;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final void setDisplayName(String name) {
		this.displayName = name;
	}

	public final void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	// Sets the hidden flag without updating the cache.
	public final void setHiddenState(boolean isHidden) {
		this.hidden = isHidden;
	}
	
	@Override
	public void setHidden(boolean isHidden) {
		this.hidden = isHidden;
		// The field is already updated before this call, so if the key is not a decimal number (or
		// is null), Long.valueOf throws and the object and cache disagree; a key of "42" is
		// written as 42L.
		HSContactCacheManager.getInstance().setContactHidden(Long.valueOf(this.contactKey), this.hidden);
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public final void setPrimary(boolean isPrimary) {
		this.primary = isPrimary;
	}

	public boolean isAppUser() {
		return appUser;
	}

	public final void setAppUser(boolean appUser) {
		this.appUser = appUser;
	}
}
