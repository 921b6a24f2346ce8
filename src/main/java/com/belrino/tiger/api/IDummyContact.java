/*
 * Contact base type whose enabled flag can be set after construction.
 */
package com.belrino.tiger.api;

import com.tormerio.contacts.api.IContactBase;

public interface IDummyContact extends IContactBase {
	void setEnabled(boolean enabled);
}
