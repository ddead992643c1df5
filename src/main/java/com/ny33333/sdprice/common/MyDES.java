/*
 * Encrypts a UTF-8 string with DES under the key's bytes and returns Base64 text without line
 * breaks; decodeValue passes its value through.
 */
package com.ny33333.sdprice.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the given key, as Base64 text.
 */
public class MyDES {

	public static String encode(String key, String value) throws Exception {
		// ECB encrypts each 8-byte block on its own and PKCS5 padding fills the last, so a 5-byte
		// value gives 8 bytes, which are 12 Base64 characters.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * No decoder is kept in this build: the value comes back as it was given.
	 */
	public static String decodeValue(String key, String value) {
		return value;
	}
}
