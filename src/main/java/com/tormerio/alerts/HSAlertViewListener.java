/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.tormerio.alerts;

public interface HSAlertViewListener {
}
