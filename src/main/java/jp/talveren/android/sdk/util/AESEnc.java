/*
 * Encrypts and decrypts strings with AES-GCM under a key derived from a text key: the first 16
 * bytes of its SHA-256 hash give an AES-128 key. encrypt puts a fresh 12-byte IV in front of the
 * ciphertext and tag and encodes the whole as URL-safe Base64 without line breaks. decrypt splits
 * the IV back off and decrypts the rest.
 */
package jp.talveren.android.sdk.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字列の鍵による AES 暗号 (GCM)。結果は IV を先頭に付けた Base64 文字列。
 * 別の鍵で復号すると例外になる。
 */
public class AESEnc {
	private static final int IV_LENGTH = 12;

	public static String encrypt(String aKey, String aText) throws Exception {
		byte[] aIv = new byte[IV_LENGTH];
		// A new random IV for each call means encrypting the same text twice gives different
		// output.
		new SecureRandom().nextBytes(aIv);
		byte[] aEncrypted = getCipher(Cipher.ENCRYPT_MODE, aKey, aIv).doFinal(aText.getBytes("UTF-8"));
		byte[] aResult = new byte[IV_LENGTH + aEncrypted.length];
		System.arraycopy(aIv, 0, aResult, 0, IV_LENGTH);
		System.arraycopy(aEncrypted, 0, aResult, IV_LENGTH, aEncrypted.length);
		return android.util.Base64.encodeToString(aResult, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
	}

	public static String decrypt(String aKey, String aEncryptedText) throws Exception {
		byte[] aData = android.util.Base64.decode(aEncryptedText, android.util.Base64.URL_SAFE);
		byte[] aIv = new byte[IV_LENGTH];
		System.arraycopy(aData, 0, aIv, 0, IV_LENGTH);
		// GCM checks the 128-bit tag, so changed or truncated input fails in doFinal; input
		// shorter than 12 bytes already fails in arraycopy.
		return new String(getCipher(Cipher.DECRYPT_MODE, aKey, aIv).doFinal(aData, IV_LENGTH, aData.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher getCipher(int aMode, String aKey, byte[] aIv) throws Exception {
		byte[] aKeyBytes = new byte[16];
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(aKey.getBytes("UTF-8")), 0, aKeyBytes, 0, 16);
		Cipher aCipher = Cipher.getInstance("AES/GCM/NoPadding");
		aCipher.init(aMode, new SecretKeySpec(aKeyBytes, "AES"), new GCMParameterSpec(128, aIv));
		return aCipher;
	}
}
