/*
 * Common base for the app's screens: it fixes the setup order, keeps a list of dialogs to close on
 * destroy, and resets shared GVoiceSettings state. onCreate runs the subclass hooks through
 * initAll before DataInterfaceImpl is initialised. onStart and onResume open the shared
 * StatusConstants.dbHelper if no earlier screen has. onStop posts a background notification when
 * the app has left the foreground.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;

import com.tormerio.session.HSActivity;
import com.belrino.gvphone.MyApplication;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.DataInterfaceImpl;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseActivity extends HSActivity
  implements View.OnClickListener
{
  /**
   * Subclasses add their dialogs here so that dismissAllDialogs can close them.
   */
  public ArrayList<AlertDialog> dialogs = new ArrayList();
  
  /**
   * Null entries are skipped, and the list is emptied afterwards so a dialog is never dismissed
   * twice by this method.
   */
  protected void dismissAllDialogs() {
    Iterator localIterator = this.dialogs.iterator();
    
    while (localIterator.hasNext()) {
      AlertDialog localAlertDialog = (AlertDialog)localIterator.next();
      if (localAlertDialog != null) {
        localAlertDialog.dismiss();
      }
    }
    this.dialogs.clear();
  }
  
  protected abstract void findViews();
  
  protected abstract void bindListeners();
  
  protected abstract void loadData();
  
  /**
   * The layout is set first because findViews looks views up in it, and loadData can then rely on
   * views and listeners being in place.
   */
  protected void initAll() {
    setLayout();
    findViews();
    bindListeners();
    loadData();
  }
  
  protected abstract void setLayout();
  
  public void onClick(View v) {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    CommonUtils.initScreenMetrics();
    GVoiceSettings.showNotifications = true;
    GVoiceSettings.autoAnswer = false;
    // initAll runs after the HSActivity setup, so any subclass field that loadData needs must be
    // set before the subclass calls super.onCreate.
    initAll();
    DataInterfaceImpl.initialize();
  }
  
  protected void onDestroy()
  {
    MyApplication.cachedItems.clear();
    if (!CommonUtils.isAppInForeground(this)) {
      DebugLog.w("belrino", "baseActivity is destroyed");
    }
    super.onDestroy();
    dismissAllDialogs();
  }
  
  protected void onResume()
  {
    // The helper is opened lazily by whichever of onStart or onResume runs first; later calls see
    // the field set and skip this step.
    if (StatusConstants.dbHelper == null) {
      StatusConstants.dbHelper = DatabaseHelper.getInstance(getApplicationContext());
      StatusConstants.dbHelper.open();
    }
    ((NotificationManager)getSystemService("notification")).cancel(113);
    
    super.onResume();
    // These shared GVoiceSettings counters and flags are reset each time any screen comes to the
    // front.
    GVoiceSettings.pendingIndex = 0;
    GVoiceSettings.pendingSync = false;
    GVoiceSettings.maxEntries = 0;
  }
  
  protected void onStart() {
    CommonUtils.initScreenMetrics();
    if (StatusConstants.dbHelper == null) {
      StatusConstants.dbHelper = DatabaseHelper.getInstance(getApplicationContext());
      StatusConstants.dbHelper.open();
    }
    super.onStart();
  }
  
  protected void onStop()
  {
    if (!CommonUtils.isAppInForeground(this)) {
      CommonUtils.showBackNotification(this, 0);
    }
    super.onStop();
  }
}
