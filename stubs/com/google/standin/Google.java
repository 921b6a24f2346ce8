// Stand-in for the Google servers GV Phone reaches: Google Talk (TalkServer) and the accounts and Voice web API
// (WebServer), sharing one set of accounts. Both listen on this machine, on ports the system picks.
package com.google.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Google {
	public static final String KEY_PASSWORD = "changeit";
	private static File keystore;

	public static class Account {
		public final String email;
		public final String password;
		public boolean disabled;
		public boolean webLoginRequired;
		/** Google Voice: the verified phone its calls forward to (none: no Voice), its number, its saved web settings. */
		public String forwardingPhone;
		public String voiceNumber;
		public final Map<String, String> voiceSettings = new ConcurrentHashMap<String, String>();
		final String rnrSe = java.util.UUID.randomUUID().toString();

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	public final TalkServer talk;
	public final WebServer web;
	public final Sms sms;

	private Google() throws Exception {
		talk = new TalkServer(this);
		web = new WebServer(this);
		new Voice(this);
		sms = new Sms(this);
	}

	public static Google start() throws Exception {
		// MINA's SSL filter (under Vysper) loses TLS 1.3 connections now and then; Google Talk spoke TLS 1.2 anyway
		System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		return new Google();
	}

	public Account addAccount(String email, String password) throws Exception {
		Account account = new Account(email, password);
		accounts.put(email, account);
		talk.addUser(email, password);
		return account;
	}

	public void stop() {
		talk.stop();
		web.stop();
	}

	/** The servers' key and self-signed certificate (CN gmail.com; localhost, 127.0.0.1), made once with keytool. */
	public static synchronized File keystore() throws IOException, InterruptedException {
		if (keystore == null) {
			File file = File.createTempFile("google-standin", ".jks");
			file.delete();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "google", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=gmail.com", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "JKS", "-keystore",
					file.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD).redirectErrorStream(true).start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed: " + new String(readAll(keytool.getInputStream()), "UTF-8"));
			keystore = file;
		}
		return keystore;
	}

	static KeyStore loadKeystore() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keystore());
		try {
			store.load(in, KEY_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	public static X509Certificate certificate() throws Exception {
		return (X509Certificate) loadKeystore().getCertificate("google");
	}

	static SSLContext serverContext() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(loadKeystore(), KEY_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
