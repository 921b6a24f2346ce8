package com.belrino.gvphone.ui;

import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrino.gvphone.common.RemoteSettings;

class MainActivity$8
  extends WebViewClient
{
  final MainActivity activity;
  private final String email;
  private final String password;
  
  MainActivity$8(MainActivity activity, String email, String password)
  {
    this.activity = activity;
    this.email = email;
    this.password = password;
  }
  
  // Escapes a value for use inside a single-quoted JavaScript string literal.
  private static String escapeJs(String value)
  {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }
  
  @Override
  public void onPageFinished(WebView view, String url)
  {
    super.onPageFinished(view, url);
    Log.d("webview", "onPageFinished ......., url is " + url);
    if (url.startsWith(RemoteSettings.loginHostUrl))
    {
      if (this.activity.webLoaded)
      {
        try
        {
          Class.forName("android.webkit.WebView").getMethod("onPause", new Class[0]).invoke(this.activity.webView, new Object[0]);
        }
        catch (Exception e) {}
        this.activity.webView.pauseTimers();
        this.activity.webView.stopLoading();
        CookieSyncManager.createInstance(this.activity.getApplicationContext());
        CookieSyncManager.getInstance().stopSync();
        this.activity.webView.destroy();
        this.activity.webView = null;
        this.activity.settingsStore.saveString(this.email + "_set_trick", "true");
      }
      else
      {
        this.activity.webLoaded = true;
        Log.d("webview", "loginaddress is finished.......");
        view.loadUrl(new StringBuffer().append("javascript:document.getElementById('Email').value='").append(escapeJs(this.email)).append("'").toString());
        view.loadUrl(new StringBuffer().append("javascript:document.getElementById('Passwd').value='").append(escapeJs(this.password)).append("'").toString());
        view.loadUrl(new StringBuffer().append("javascript:document.getElementById('gaia_loginform').submit()").toString());
      }
    }
    else if (url.equalsIgnoreCase(RemoteSettings.loginCallbackUrl))
    {
      Log.d("webview", "logincallback finished.......");
      this.activity.webView.loadUrl(RemoteSettings.phoneUrl);
    }
    else if (url.equalsIgnoreCase(RemoteSettings.phoneCallbackUrl))
    {
      Log.d("webview", "callback finished.......");
      if (!this.activity.phonesSubmitted)
      {
        this.activity.phonesSubmitted = true;
        view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('input'); var ret = true;").append("for(var i=0;i<cbs.length;i++){").append("  if(cbs[i].name=='ephones') {").append("      cbs[i].checked='true';").append("      break;").append("  }").append("}").toString());
        if ((this.activity.ready) && (RemoteSettings.disableAutoForwardingPhones))
        {
          view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('input'); var ret = true;").append("for(var i=0;i<cbs.length;i++){").append("  if(cbs[i].name=='ephones') {").append("      if (ret) {ret = false;}").append("      else {cbs[i].checked='';}").append("  }").append("}").toString());
        }
        view.loadUrl(new StringBuffer().append("javascript:var cbs=document.getElementsByTagName('form');").append("cbs[0].submit();").toString());
      }
      else
      {
        this.activity.webView.loadUrl(RemoteSettings.smsUrl);
      }
    }
    else if (url.equalsIgnoreCase(RemoteSettings.smsCallbackUrl))
    {
      Log.d("webview", "smsback finished.......");
      if (!this.activity.smsSettingsSubmitted)
      {
        this.activity.smsSettingsSubmitted = true;
        view.loadUrl("javascript:document.getElementById('enableSmsForwarding').checked='true'");
        view.loadUrl("javascript:document.getElementById('off').checked='checked'");
        view.loadUrl("javascript:document.getElementById('csUnknown').checked=''");
        view.loadUrl("javascript:document.getElementById('vmEmail').checked='checked'");
        view.loadUrl("javascript:var cbs=document.getElementsByTagName('form');cbs[0].submit();");
      }
    }
    else if (url.equalsIgnoreCase(RemoteSettings.finishCallbackUrl))
    {
      Log.d("webview", "finishcallback finished.......");
      this.activity.webView.loadUrl(RemoteSettings.logoutUrl);
    }
    else
    {
      Log.d("webview", "the url is " + url);
    }
  }
  
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    super.onReceivedError(view, errorCode, description, failingUrl);
    Log.d("webview", "onpagefinished.......,error url is " + failingUrl);
    try
    {
      Class.forName("android.webkit.WebView").getMethod("onPause", new Class[0]).invoke(this.activity.webView, new Object[0]);
    }
    catch (Exception e) {}
    this.activity.webView.pauseTimers();
    this.activity.webView.stopLoading();
    CookieSyncManager.createInstance(this.activity.getApplicationContext());
    CookieSyncManager.getInstance().stopSync();
    this.activity.webView.destroy();
    this.activity.webView = null;
  }
}
