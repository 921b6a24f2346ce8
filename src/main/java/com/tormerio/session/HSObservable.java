package com.tormerio.session;

import java.util.Observable;
import java.util.Observer;

/**
 * Observable that notifies observers of session start and end
 */
public class HSObservable extends Observable {

    public static HSObservable getInstance() {
        return HSObservableHolder.instance;
    }

    /**
     * Add an observer and send a session start notification right away
     */
    @Override
    public void addObserver(Observer o) {
        // notifyStartSession notifies every registered observer, so observers added earlier also
        // receive this start.
        super.addObserver(o);

        // Notify a session start with time 0
        HSObservableHolder.instance.notifyStartSession((long) 0);
    }

    public void notifyEndSession(Long time) {
        // notifyObservers sends nothing unless setChanged was called first. clearChanged resets
        // the flag for the next call.
        super.setChanged();
        this.notifyObservers(time);
        super.clearChanged();
    }

    public void notifyStartSession(Long time) {
        // Start and end use the same notify path, and observers receive only the Long time as
        // data.
        super.setChanged();
        this.notifyObservers(time);
        super.clearChanged();
    }
}
