/*
 * Triple-DES helpers meant to be chained: generateSecretKey builds the key, encryptMode encrypts
 * the bytes, and encodeBase64 turns the result into a single-line string.
 */
package com.solralix.util;

import android.util.Base64;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 3DES加密 */
public class DES3Utils {

	/** 字符串的字节作密钥，补零或截取到24字节 */
	public static Key generateSecretKey(String key) {
		// getBytes() uses the platform default charset; e.g. a 10-byte key gets 14 zero bytes
		// appended.
		return new SecretKeySpec(Arrays.copyOf(key.getBytes(), 24), "DESede");
	}

	public static byte[] encryptMode(byte[] src, Key key) throws Exception {
		// PKCS5 padding rounds the output up to the next multiple of 8 bytes, so 5 bytes encrypt
		// to 8 and 8 bytes to 16.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(src);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
