package com.belrino.tiger.prov;

import com.belrino.tiger.api.TigerManager;

/** Signs the account out of the phone. */
public class ProvisionManager {

    private static final ProvisionManager instance = new ProvisionManager();

    public static ProvisionManager getInstance() {
        return instance;
    }

    public void logout() {
        TigerManager.getInstance().getAccountService().logout();
    }
}
