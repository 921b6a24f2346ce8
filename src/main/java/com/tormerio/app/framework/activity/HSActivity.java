package com.tormerio.app.framework.activity;

import android.app.Activity;

public class HSActivity extends Activity {
}
