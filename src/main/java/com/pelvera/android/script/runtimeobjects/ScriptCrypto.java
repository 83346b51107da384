package com.pelvera.android.script.runtimeobjects;

import android.util.Base64;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import xone.utils.StringUtils;

/**
 * Script object crypto (xoneApp.GetReservedObject): hashes text, and encrypts and decrypts text
 * with a password (AES in CBC mode, the key derived from the password and a random salt with
 * PBKDF2, salt and a random IV ahead of the cipher text, all in Base64).
 */
public class ScriptCrypto extends BaseRuntimeObject
{
	private static final int IV_LENGTH = 16;
	private static final int SALT_LENGTH = 16;
	private static final int KEY_ITERATIONS = 10000;

	public ScriptCrypto()
	{
		super(null, "ScriptCrypto");
	}

	@Override
	protected BaseRuntimeObject newInstance()
	{
		return new ScriptCrypto();
	}

	/**
	 * hash(algorithm, text): the digest (MD5, SHA-1, SHA-256...) of the UTF-8 text, in hex.
	 */
	@ScriptAllowed
	public String hash(Object... args) throws GeneralSecurityException
	{
		Utils.CheckNullParameters("Hash", args);
		Utils.CheckIncorrectParamCount("Hash", args, 2);
		MessageDigest digest = MessageDigest.getInstance(StringUtils.SafeToString(args[0]));
		return StringUtils.getHexStringFromByteArray(digest.digest(StringUtils.SafeToString(args[1]).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * encrypt(password, text)
	 */
	@ScriptAllowed
	public String encrypt(Object... args) throws GeneralSecurityException
	{
		Utils.CheckNullParameters("Encrypt", args);
		Utils.CheckIncorrectParamCount("Encrypt", args, 2);
		byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
		new SecureRandom().nextBytes(saltAndIv);
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, args[0], saltAndIv).doFinal(StringUtils.SafeToString(args[1]).getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(saltAndIv, SALT_LENGTH + IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * decrypt(password, data): the text that encrypt gave data for. A wrong password or altered
	 * data fails.
	 */
	@ScriptAllowed
	public String decrypt(Object... args) throws GeneralSecurityException
	{
		Utils.CheckNullParameters("Decrypt", args);
		Utils.CheckIncorrectParamCount("Decrypt", args, 2);
		byte[] data = Base64.decode(StringUtils.SafeToString(args[1]), Base64.NO_WRAP);
		if (data.length <= SALT_LENGTH + IV_LENGTH)
			throw new GeneralSecurityException("Decrypt(): Data too short");
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, args[0], data);
		return new String(cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * saltAndIv starts with the salt, then the IV.
	 */
	private static Cipher getCipher(int nMode, Object password, byte[] saltAndIv) throws GeneralSecurityException
	{
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(StringUtils.SafeToString(password).toCharArray(),
				Arrays.copyOf(saltAndIv, SALT_LENGTH), KEY_ITERATIONS, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(nMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(saltAndIv, SALT_LENGTH, IV_LENGTH));
		return cipher;
	}
}
