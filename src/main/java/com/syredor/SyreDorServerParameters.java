/*
 * Holds the raw server parameter map that the adapter reads its publisherId and host values from.
 */
package com.syredor;

import com.google.ads.mediation.MediationServerParameters;

import java.util.Map;

public class SyreDorServerParameters extends MediationServerParameters {

    Map map;
    
    public Map getMap() {
        return this.map;
    }
    
    /**
     * Keeps a reference to the given map rather than a copy, so getMap returns null until load has
     * run.
     */
    public void load(Map map) {
        this.map = map;
    }
}
