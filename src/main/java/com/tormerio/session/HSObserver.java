package com.tormerio.session;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer for session events. It needs to be added to HSObservable to receive them.
 *
 */
public class HSObserver implements Observer {

    /**
     * Ignores every notification. The data passed by HSObservable is a Long time.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
