// Stand-in for Adfonic's AdMob mediation adapter: its network extras (none set).
package com.google.ads.mediation.adfonic;

import com.google.ads.mediation.NetworkExtras;

public class AdfonicNetworkExtras implements NetworkExtras {
}
