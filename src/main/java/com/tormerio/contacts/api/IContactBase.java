package com.tormerio.contacts.api;

import android.os.Parcelable;

/**
 * The basic element of HSContact, the info can be directly presented in Contact List
 *
 */
public interface IContactBase extends Parcelable {
    /**
     * Check if the contact is selected.
     * @return True if this contact is selected.
     */
	public boolean isSelected();

    /**
     * Check if the contact is hidden.
     * @return True if this contact is hidden.
     */    
	public boolean isHidden();
	
    /**
     * Get the display name of this contact.
     * @return The display name of this contact.
     */	
	public String getDisplayName();

    /**
     * Get the photo uri of this contact.
     * @return The photo uri of this contact.
     */	
	public String getPhotoUri();

    /**
     * Get the contact key of this contact. 
     * @return The contact key of this contact.
     */
	public String getContactKey();

	
    /**
     * Set to hide this contact.
     * @param isHidden A value, True(hide) or False(unhide).     
     */
	void setHidden(boolean isHidden);

    /**
     * Check if the contact uses the app, so calls to it are free.
     * @return True if the contact is a user of the app.
     */
	public boolean isAppUser();
}
