/*
 * Encrypts and decrypts strings with AES in CBC mode. encrypt draws a fresh 16-byte IV, prepends
 * it to the cipher text and Base64-encodes the pair. decrypt splits the first 16 bytes off as the
 * IV and decrypts the rest. Both build their Cipher through cipher, which hashes the key string on
 * each call.
 */
package com.galrolia.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) of link parameters. The 256-bit key is the SHA-256 of the given
 * key; the text is the random IV followed by the cipher text, in URL-safe Base64. A text that
 * can't be encrypted or decrypted gives "".
 */
public class AES256Cipher {

	public static String encrypt(String plain, String key) {
		try {
			byte[] iv = new byte[16];
			// A new random IV on every call makes the same text and key give a different result
			// each time; decrypt needs only the key.
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));

			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			// For example, a 5-byte text pads to 16 cipher bytes, 32 with the IV, which Base64
			// turns into 44 characters.
			return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String decrypt(String encrypted, String key) {
		try {
			byte[] in = Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
			byte[] iv = new byte[16];
			// Input shorter than 16 bytes makes this copy throw; a wrong key or altered text fails
			// the padding check in doFinal. Both cases end in "".
			System.arraycopy(in, 0, iv, 0, iv.length);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
