// Stand-in for MdotM's AdMob mediation adapter: its network extras (none set).
package com.mdotm.android.admobadapter;

import com.google.ads.mediation.NetworkExtras;

public class MdotMNetworkExtras implements NetworkExtras {
}
