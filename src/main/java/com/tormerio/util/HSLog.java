/*
 * Wraps android.util.Log so messages are written only when the app is signed with a debug
 * certificate. isDebugging decides this once from the issuer of the first signing certificate and
 * caches it in bInit and bDebug. Until HSContext.context is set, every call returns false and
 * nothing is cached.
 */
package com.tormerio.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class HSLog {
	public static final String TAG = "iHSCommonLibrary";

	/**
	 * Set to true in the finally block even when the lookup throws, so a failed check is never
	 * retried and logging stays off.
	 */
	private static boolean bInit = false;
	private static boolean bDebug = false;

	public static void d(String tag, String msg) {
		if (isDebugging()) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDebugging()) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebugging()) {
			Log.i(tag, msg);
		}
	}

	public static boolean isDebugging() {
		if (HSContext.context != null) {
			if (bInit) {
				return bDebug;
			} else {
				try {
					PackageManager packageManager = HSContext.context
							.getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(
							HSContext.context.getPackageName(),
							PackageManager.GET_SIGNATURES);

					byte[] rawCert = packageInfo.signatures[0].toByteArray();
					InputStream certStream = new ByteArrayInputStream(rawCert);

					CertificateFactory certFactory = CertificateFactory
							.getInstance("X.509");
					X509Certificate x509Cert = (X509Certificate) certFactory
							.generateCertificate(certStream);
					String issue = x509Cert.getIssuerDN().toString();

					// The SDK's debug keystore uses an issuer containing "Android Debug", so
					// builds signed with other keys log nothing.
					if( issue.contains("Android Debug"))
						bDebug = true;
					else
						bDebug = false;
				}catch( RuntimeException e )
				{
					e.printStackTrace();
				} 
				catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch (CertificateException e) {
					e.printStackTrace();
				} finally {
					bInit = true;
				}

				return bDebug;
			}
		}

		return false;
	}

	public static void v(String tag, String msg) {
		if (isDebugging()) {
			Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isDebugging()) {
			Log.w(tag, msg);
		}
	}
}
