// Stand-in for JumpTap's AdMob mediation adapter: its network extras (none set).
package com.google.ads.mediation.jumptap;

import com.google.ads.mediation.NetworkExtras;

public class JumpTapAdapterExtras implements NetworkExtras {
}
