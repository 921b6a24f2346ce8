/*
 * Tells LoginTask whether a sign-in should save account info and log analytics.
 */
package com.belrino.gvphone;

public enum LoginMode {
    LOGIN, MAIN;
}
