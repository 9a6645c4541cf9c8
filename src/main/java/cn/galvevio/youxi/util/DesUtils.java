/*
 * Encrypts bytes with DES in ECB mode and PKCS5 padding, keyed from the UTF-8 bytes of a string.
 */
package cn.galvevio.youxi.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密（ECB，PKCS5填充），密钥取key的前8个字节
 */
public class DesUtils {
	public static byte[] encode(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}
}
