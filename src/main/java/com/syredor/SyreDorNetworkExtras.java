/*
 * Empty marker type that the adapter declares for network extras.
 */
package com.syredor;

import com.google.ads.mediation.NetworkExtras;

public class SyreDorNetworkExtras implements NetworkExtras {

}
