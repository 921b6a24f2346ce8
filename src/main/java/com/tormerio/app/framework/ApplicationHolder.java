package com.tormerio.app.framework;

import android.content.Context;

public class ApplicationHolder {

    public static Context getContext() {
        return b.a();
    }
}
