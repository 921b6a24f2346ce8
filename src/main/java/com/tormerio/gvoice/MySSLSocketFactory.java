/*
 * Adapts a plain TLS socket factory to Apache HttpClient's SSLSocketFactory type. The constructor
 * builds a TLS SSLContext with the default key managers, trust managers and random source, and
 * every createSocket and cipher-suite call is forwarded to that context's factory. Only the
 * layered createSocket, which wraps an existing socket, also runs the hostname verifier.
 */
package com.tormerio.gvoice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory
{
	private javax.net.ssl.SSLSocketFactory sf;
	public MySSLSocketFactory() throws KeyManagementException,
	KeyStoreException, NoSuchAlgorithmException,
	UnrecoverableKeyException
	{
		// The parent needs a KeyStore argument, so null is passed. The overrides below send all
		// socket creation to sf instead of the parent.
		super((KeyStore) null);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Use the platform's default trust managers.
		ctx.init(null, null, null);
		sf = ctx.getSocketFactory();
		// This verifier is the one the layered createSocket reads back through
		// getHostnameVerifier.
		this.setHostnameVerifier(new BrowserCompatHostnameVerifier());
	}
	/**
	 * Returns a new factory on every call, so each caller gets its own SSLContext. It can throw
	 * the constructor's checked exceptions.
	 */
	public static SocketFactory getDefault() throws KeyManagementException,
	KeyStoreException, NoSuchAlgorithmException,
	UnrecoverableKeyException
	{
		return new MySSLSocketFactory();
	}

	public Socket createSocket() throws IOException
	{
		return sf.createSocket();
	}
	public Socket createSocket(String host, int port) throws IOException
	{
		return sf.createSocket(host, port);
	}
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException
			{
		return sf.createSocket(host, port, localHost, localPort);
			}
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return sf.createSocket(host, port);
	}
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException
			{
		return sf.createSocket(address, port, localAddress, localPort);
			}
	public String[] getDefaultCipherSuites()
	{
		return sf.getDefaultCipherSuites();
	}
	public String[] getSupportedCipherSuites()
	{
		return sf.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over an already connected socket, then checks the certificate against paramString
	 * before returning. With this verifier a mismatch throws an SSLException out of this method.
	 */
	@Override
	public Socket createSocket(Socket paramSocket, String paramString,
			int paramInt, boolean paramBoolean) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sf.createSocket(paramSocket, paramString, paramInt, paramBoolean);
		getHostnameVerifier().verify(paramString, sslSocket);
		return sslSocket;
	}
}
