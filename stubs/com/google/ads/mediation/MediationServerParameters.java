// Stand-in for the legacy AdMob SDK 6.x: the parameters a mediated network's adapter gets from the ad server.
package com.google.ads.mediation;

public abstract class MediationServerParameters {
}
