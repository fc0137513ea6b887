/*
 * Stand-in for the configuration library that the framework imports but does not ship
 * (stubs/, see README): the key that decrypts values of type "encrypted", taken from the
 * system property mellano.config.key (Base64 AES key of 16, 24 or 32 bytes).
 */
package com.mellano.config.core.util.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.mellano.config.core.exception.ConfigException;

public final class SecurityContext {
	private static final int IV_LENGTH = 12;

	/** Plain text of a Base64(12-byte IV, AES/GCM ciphertext and tag) value. */
	public String decrypt(String value) throws ConfigException {
		String key = System.getProperty("mellano.config.key");
		if (key == null) {
			throw new ConfigException("No key is set in the system property mellano.config.key");
		}
		try {
			ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(value.trim()));
			byte[] iv = new byte[IV_LENGTH];
			in.get(iv);
			byte[] data = new byte[in.remaining()];
			in.get(data);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
					new GCMParameterSpec(128, iv));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ConfigException("The value does not decrypt", e);
		}
	}
}
