/*
 * Turns an archived byte stream back into readable data in two stages: the whole stream is read
 * into memory and decrypted with AES, then the plaintext is inflated and returned as an in-memory
 * InputStream. getUnArchivedStream is the only public entry point. Each stage returns null on
 * failure and the next stage passes that null on, so callers get null rather than an exception.
 * Intermediate bytes are logged through HSLog along the way.
 */
package com.tormerio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HSPlistArchive {

	private final static String KEY_ALGORITHM = "AES";
	/**
	 * ECB mode takes no IV, so the key alone must match the one used for encryption, and the
	 * runtime's provider must support this cipher name or decrypt returns null.
	 */
	private final static String CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";

	private static byte[] decriptionStream(final InputStream aStream) {
		if (aStream == null)
			return null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] bufferbytes = new byte[1024];
		int readSize = -1;
		// The loop repeats only while a read fills the whole 1024-byte buffer, so reads of 1024,
		// 1024 and 452 bytes end after the third read. An exception on the first read leaves
		// readSize at -1, which also ends the loop.
		do {
			try {
				readSize = aStream.read(bufferbytes);
				if (readSize > 0)
					byteArrayOutputStream.write(bufferbytes, 0, readSize);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} while (readSize >= bufferbytes.length);
		HSLog.d("testloc", "read data is " + byteArrayOutputStream.toString());
		return decrypt(getAESKey(), byteArrayOutputStream.toByteArray());
	}

	private static byte[] decrypt(String data, byte[] result) {
		HSLog.d("ihspa", "encrypted is " + new String(result));
		try {
			Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
			// The key string is encoded as UTF-8 and wrapped as an AES SecretKeySpec. Its byte
			// length must be a valid AES key size, or init throws and null is returned.
			c.init(Cipher.DECRYPT_MODE, toKey(data.getBytes("UTF-8")));
			byte[] result1 = c.doFinal(result);
			HSLog.d("testloc", "decryped data is " + new String(result1));
			HSLog.d("testloc", "decryped data size is " + result1.length);
			return result1;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getAESKey() {
		// The key is the source string with its 4-char blocks reordered
		StringBuffer stringBuffer = new StringBuffer();
		// The blocks are appended in the order 4-8, 0-4, 12-16, 8-12, so changing any range or the
		// order changes the key and existing archives no longer decrypt.
		stringBuffer.append("Iu[Ki}96TZp]pri/".subSequence(4, 8));
		stringBuffer.append("Iu[Ki}96TZp]pri/".subSequence(0, 4));
		stringBuffer.append("Iu[Ki}96TZp]pri/".subSequence(12, 16));
		stringBuffer.append("Iu[Ki}96TZp]pri/".subSequence(8, 12));
		return stringBuffer.toString();
	}

	public static InputStream getUnArchivedStream(final InputStream aStream) throws UnsupportedEncodingException {
		return unzipStream(decriptionStream(aStream));
	}

	private static byte[] inflateBytes(byte[] aData) {
		HSLog.d("ihspa", "ziped file size is:" + aData.length);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int readsize = -1;
		byte[] tmpData = new byte[2048];
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(aData);
			Inflater inflater = new Inflater();
			// A default Inflater expects zlib-wrapped deflate data with its header, not a bare
			// deflate stream and not gzip.
			InflaterInputStream ungzinpStream = new InflaterInputStream(inputStream, inflater);
			do {
				readsize = ungzinpStream.read(tmpData, 0, 2048);
				if (readsize > 0) {
					outputStream.write(tmpData, 0, readsize);
				}
			} while (readsize > 0);
			HSLog.d("ihspa", "unzip file size is:" + outputStream.size());
			return outputStream.toByteArray();
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private static Key toKey(byte[] key) {
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	private static InputStream unzipStream(final byte[] aStream) {
		if (null == aStream)
			return null;
		byte[] unGzip = inflateBytes(aStream);
		if (unGzip != null) {
			HSLog.d("ihspa", "unzipped string is " + new String(unGzip));
			return new ByteArrayInputStream(unGzip);
		}
		return null;
	}
}
