/*
 * Apache SSLSocketFactory whose sockets come from its own TLS context, not the parent's. The
 * parent is still built from the given trust store and supplies the hostname verifier that the
 * layered createSocket applies after wrapping.
 */
package com.tormerio.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * MySSLSocketFactory 使用自己的TLS上下文创建socket, 证书由系统默认方式校验
 *
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Initialized in each constructor with default trust managers and random source; the second
     * constructor also passes key managers.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        sslContext.init(null, null, null);
    }

    public MySSLSocketFactory(KeyManager[] keymanages, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(truststore);

        sslContext.init(keymanages, null, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket from this class's own context, not the parent's.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                host, port, autoClose);
        // The hostname check runs before the socket is returned; a mismatch makes verify throw an
        // IOException, so the caller never gets the socket.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
