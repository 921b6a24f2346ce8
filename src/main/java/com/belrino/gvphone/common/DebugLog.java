/*
 * Decides whether logging is on by checking whether the first signing certificate of the app was
 * issued by the Android debug keystore, then routes tag and message calls through one level filter
 * to android.util.Log. The static block runs initDebugFlags when the class is first used, so
 * HSContext.context must already be set by then. The flags, level and storage path are shared
 * static state.
 */
package com.belrino.gvphone.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import com.tormerio.util.HSContext;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class DebugLog {
    /**
     * Boxed and left null until initDebugFlags runs; printLog unboxes it, so it must be set before
     * any logging call.
     */
    public static Boolean enabled;
    public static Boolean debuggable;
    public static String sdcardPath;
    /**
     * Holds one of 'e', 'w', 'd' or 'v'; with 'v' every explicit branch in printLog passes its
     * filter.
     */
    public static char logLevel;

    private static String logFileName = "MoLog.txt";

    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    static {
        initDebugFlags();
        // the level chosen by initDebugFlags() is replaced by 'w' once the class is loaded
        logLevel = 'w';
    }

    public static void initDebugFlags() {
        Context context = HSContext.context;
        sdcardPath = Environment.getExternalStorageDirectory().getPath();

        boolean dbg = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is inspected. A missing or empty signature array throws
            // here, and the catch below then leaves logging disabled.
            Signature signatures[] = pinfo.signatures;
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    signatures[0].toByteArray());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);

            String name = cert.getIssuerDN().toString();
            if (name.contains("Android Debug")) {
                dbg = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dbg) {
            enabled = true;
            debuggable = true;
            logLevel = 'e';
        } else {
            enabled = false;
            debuggable = false;
            logLevel = 'v';
        }

    }

    public static void w(String tag, String msg) {
        printLog(tag, msg, 'w');
    }

    private static void printLog(String TAG, String msg, char lev) {
        if (enabled) {
            // A branch logs at its own level only when the requested level matches logLevel or
            // logLevel is 'v'. Any call that matches no branch falls through to Log.v. With the
            // static block's 'w', w() goes to Log.w, while d() and i() both reach Log.v.
            if ('e' == lev && ('e' == logLevel || 'v' == logLevel)) {
                Log.e(TAG, msg);
            } else if ('w' == lev && ('w' == logLevel || 'v' == logLevel)) {
                Log.w(TAG, msg);
            } else if ('d' == lev && ('d' == logLevel || 'v' == logLevel)) {
                Log.d(TAG, msg);
            } else if ('i' == lev && ('d' == logLevel || 'v' == logLevel)) {
                Log.i(TAG, msg);
            } else {
                Log.v(TAG, msg);
            }
        }
    }

    public static void d(String tag, String msg) {
        printLog(tag, msg, 'd');
    }

    public static void i(String tag, String msg) {
        printLog(tag, msg, 'i');
    }
}
