// Stand-in for Play services' ApiException (obfuscated): the sign-in failed.
package com.google.android.gms.common.api;

public class b extends Exception {
}
