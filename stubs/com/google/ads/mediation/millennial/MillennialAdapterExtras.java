// Stand-in for Millennial's AdMob mediation adapter: its network extras (none set).
package com.google.ads.mediation.millennial;

import com.google.ads.mediation.NetworkExtras;

public class MillennialAdapterExtras implements NetworkExtras {
}
