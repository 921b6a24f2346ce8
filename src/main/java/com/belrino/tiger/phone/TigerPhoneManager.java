package com.belrino.tiger.phone;

import com.belrino.tiger.api.CallLogManager.CallLogEvent;
import com.belrino.tiger.api.TigerManager;

import java.util.List;

/** The call log as the log screen reads and clears it. */
public class TigerPhoneManager {

    private static final TigerPhoneManager instance = new TigerPhoneManager();

    public static TigerPhoneManager getInstance() {
        return instance;
    }

    public List<CallLogEvent> queryCallLogs() {
        return TigerManager.getInstance().getCallLogManager().query();
    }

    public void syncCallLogs() {
        TigerManager.getInstance().getAccountService().refreshAccount();
    }

    public void clearCallLogs() {
        TigerManager.getInstance().getCallLogManager().clear();
    }
}
