/*
 * Holds the lone HSObservable, built once when this class loads.
 */
package com.tormerio.session;

class HSObservableHolder {
    /**
     * The single HSObservable instance
     */
    final static HSObservable instance = new HSObservable();

    private HSObservableHolder()
    {

    }
}
