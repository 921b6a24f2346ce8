package com.belrino.moplusapp.prov;

/** The wait for an up-verification message, as the number screen sees it. */
public class VerificationMonitor {

    private static final VerificationMonitor instance = new VerificationMonitor();

    public static VerificationMonitor getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return MmsChecker.getInstance().isChecking();
    }

    public void stop() {
        MmsChecker.getInstance().cancel();
    }
}
