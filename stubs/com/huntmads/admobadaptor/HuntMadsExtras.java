// Stand-in for HuntMads's AdMob mediation adapter: its network extras (none set).
package com.huntmads.admobadaptor;

import com.google.ads.mediation.NetworkExtras;

public class HuntMadsExtras implements NetworkExtras {
}
