/*
 * Wraps the inherited createCounter so that a NumberParseException it throws is printed instead of
 * passed on. startCall returns the created Counter, or null when parsing fails, and
 * startCallQuietly runs the same creation and drops the result.
 */
package com.belrino.gvphone.contacts;

import com.google.i18n.phonenumbers.NumberParseException;
import com.belrino.gvphone.model.Counter;
import com.belrino.gvphone.model.NotificationConfig;

public class CallServiceAdapter extends MessageUtils {

    public Counter startCall(NotificationConfig configuation) {
        Counter counter = null;
        try {
            counter = super.createCounter(configuation);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return counter;
    }

    @Override
    public void startCallQuietly(NotificationConfig configuation) {
        try {
            super.createCounter(configuation);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
    }
}
