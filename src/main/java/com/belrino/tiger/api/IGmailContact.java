/*
 * Contact type that adds an account, online state, presence, status text, favorite flag and email
 * address to the base contact.
 */
package com.belrino.tiger.api;

import android.util.SparseArray;

import com.tormerio.contacts.api.IContactBase;

public interface IGmailContact extends IContactBase {

	public enum Presence {
		OFFLINE(0), BUSY(1), AWAY(2), ONLINE(3);
		private int value = 0;

		private Presence(int value) {
			this.value = value;
		}

		/**
		 * Looks the constant up by its integer value in valueMap; a value with no constant yields
		 * null.
		 */
		public static Presence fromValue(int value) {
			return valueMap.get(value);
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Declared before the static block so it exists when the block fills it with every
		 * constant, keyed by its value.
		 */
		private static final SparseArray<Presence> valueMap = new SparseArray<Presence>();
		static {
			Presence[] values = IGmailContact.Presence.values();
			for (Presence presence : values) {
				valueMap.put(presence.getValue(), presence);
			}
		}
	}

	public String getAccount();

	public boolean isOnline();

	public Presence getPresence();

	public String getStatusText();

	public boolean isFavorite();

	public String getEmailAddress();
}
