// Stand-in for MobFox's AdMob mediation adapter: its network extras (none set).
package com.mobfox.adapter;

import com.google.ads.mediation.NetworkExtras;

public class Extras implements NetworkExtras {
}
