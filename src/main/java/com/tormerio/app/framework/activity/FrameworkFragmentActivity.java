package com.tormerio.app.framework.activity;

import android.support.v4.app.FragmentActivity;

public class FrameworkFragmentActivity extends FragmentActivity {
}
