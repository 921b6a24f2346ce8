package com.belrino.moplusapp.prov;

/** The wait for an up-verification message, as the code screen sees it. */
public class ProvManager {

    private static final ProvManager instance = new ProvManager();

    public static ProvManager getInstance() {
        return instance;
    }

    public boolean hasPendingTask() {
        return MmsChecker.getInstance().isChecking();
    }

    public void clearPendingTask() {
        MmsChecker.getInstance().cancel();
    }
}
