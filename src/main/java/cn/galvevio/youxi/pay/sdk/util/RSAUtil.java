/*
 * Encrypts text with a fixed RSA public key in PKCS1 blocks and returns the joined ciphertext as
 * one Base64 string without line breaks.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 用服务器的RSA公钥加密，结果Base64编码
 */
public class RSAUtil {
	/** 服务器公钥（X.509，Base64） */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQlUUPWu/Kxfr4b1vJaSfnaOUGhrpNF2jfo6Tw+pPOIpTap7FIDKm6qvSAkvmVCrjlZBgIxXUHMCSZAgZy07+1CjxCB/riYZhJ3SpxOHS6VeC01d5lnnX4EzYxK+/KSJASeh4pGE7HIrLCdWTxfW+xolGM7XBbOY27aXhWSJ2A2wIDAQAB";
	/** 1024位密钥、PKCS1填充时每块最多117字节 */
	private static final int BLOCK = 117;

	/**
	 * 按块加密，失败返回""
	 */
	public static String getBase64RSA(String text) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] data = text.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Example: 250 bytes give blocks of 117, 117 and 16 bytes, each encrypting to 128
			// bytes with a 1024-bit key, so 384 bytes before Base64. Empty text runs no block and
			// encodes to an empty string, the same value that is returned on failure.
			for (int i = 0; i < data.length; i += BLOCK) {
				out.write(cipher.doFinal(data, i, Math.min(BLOCK, data.length - i)));
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
