package com.belrino.moplusapp.ui;

import com.belrino.tiger.api.ProductConfig.ProductType;
import com.tormerio.app.framework.b;

/** Which product this build is: MoPlus, or MoPlus's screens in GV Phone's package. */
public class AppFlavor {

    public static class Config {
        public static final ProductType type = "com.belrino.moplusapp".equals(b.a().getPackageName())
                ? ProductType.MOPLUS : ProductType.GVPHONE;
    }
}
