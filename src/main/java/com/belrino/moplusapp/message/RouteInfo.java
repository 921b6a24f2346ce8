package com.belrino.moplusapp.message;

import com.belrino.tiger.api.CallManager;

/** How a message goes: from which of the account's numbers or addresses, to whom, by which route. */
public class RouteInfo {
    public String localNumber;
    public String remoteNumber;
    public CallManager.CallType routeType;
}
