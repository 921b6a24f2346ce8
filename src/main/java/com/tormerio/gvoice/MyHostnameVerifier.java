package com.tormerio.gvoice;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.fenvavia.ngn.utils.MediaDebug;

public class MyHostnameVerifier implements X509HostnameVerifier {
	private final X509HostnameVerifier delegate = new BrowserCompatHostnameVerifier();
	@Override
	public boolean verify(String host,SSLSession session) {
		String n = session.getPeerHost();
		MediaDebug.Log("Warning: URL Host: " + host
				+ " vs. " + n);
		
		// The comparison is exact and case-sensitive. A null peer host throws NullPointerException
		// here.
		if (n.equals("mail.google.com"))
			return delegate.verify(host, session);
		else if (n.equals("www.google.com"))
			return delegate.verify(host, session);
		else
			return false;
	}
	@Override
	public void verify(String s, SSLSocket socket) {
		try {
			delegate.verify(s, socket);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
	@Override
	public void verify(String s, X509Certificate certificate) {
		try {
			delegate.verify(s, certificate);
		} catch (SSLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	@Override
	public void verify(String s, String as[], String as1[]) {
		try {
			delegate.verify(s, as, as1);
		} catch (SSLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
