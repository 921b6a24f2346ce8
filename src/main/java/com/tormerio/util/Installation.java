/*
 * Gives the app a stable installation identifier: a random UUID written once to a file named
 * INSTALLATION in the app's private files directory and read back on later calls.
 */
package com.tormerio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
	/**
	 * The id is cached per instance, so each new Installation reads the file once.
	 */
	private String									sID	= null;
	private static final String						INSTALLATION	= "INSTALLATION";

	private String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	synchronized public String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				// I/O failures are rethrown unchecked, so callers get a RuntimeException rather
				// than null.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
