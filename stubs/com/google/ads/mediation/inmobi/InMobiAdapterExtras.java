// Stand-in for InMobi's AdMob mediation adapter: its network extras (none set).
package com.google.ads.mediation.inmobi;

import com.google.ads.mediation.NetworkExtras;

public class InMobiAdapterExtras implements NetworkExtras {
}
