/*
 * Stand-in for com.baifendian.util.SimpleCrypto, outside code that can't be had here: a small
 * working replacement with only the member this project calls. It decrypts the db passwords of
 * etc/dbconfig.xml: hex text, AES/ECB/PKCS5Padding under the 128-bit key below. The README shows
 * how to encrypt a password for the config.
 */
package com.baifendian.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	private static final String KEY_HEX = "7a3f91c04e5d28b6a1c9e0f37d4b2a58";

	/**
	 * Returns null for null or for text that is not a password encrypted under the key.
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(toBytes(KEY_HEX), "AES"));
			return new String(cipher.doFinal(toBytes(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] toBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

}
