/*
 * Names the two occasions, app start and end, that promote alerts check.
 */
package com.tormerio.alerts;

public enum HSPromoteAlertOccasion {
    ApplicationStart, ApplicationEnd
}
