/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding, decrypts them again, and makes random
 * 128-bit AES keys. Encryption returns URL-safe, unwrapped Base64 text and leaves the random IV it
 * used in the static iv field. Decryption takes raw cipher bytes, key bytes and that IV, so a
 * caller must Base64-decode with the same flags. The caller must also keep each IV before the next
 * encryption replaces it.
 */
package jp.co.soltavex.grimoire.util;

import android.util.Base64;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class InappPurchaseEncrypter {
    private static int TOKEN_LENGTH = 16;

	/**
	 * 認証のアルゴリズム 
	 */
	public static final String AES_CBC_5PAD = "AES/CBC/PKCS5Padding";

	/**
	 * 暗号化ベクタ 
	 */
	public static byte[] iv;
	
	
	/**
	 * AES暗号 
	 * @param src 暗号化するオリジナル文字列
	 * @param key 暗号化に使うキー
	 * @return 出力された暗号化済み文字列
	 */
	public static final String getAESEncodeString(String src, Key key) {
		String ret = null;
		try {
			byte[] bytesrc = src.getBytes("UTF-8");
			
			Cipher cipher = Cipher.getInstance(AES_CBC_5PAD);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// No IV is passed to init, so the cipher picks a random one; it is kept here because
			// decryption cannot succeed without it.
			iv = cipher.getIV();
			
			byte[] byteresult = cipher.doFinal(bytesrc);
			ret = Base64.encodeToString(byteresult, Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * AESの復号化(これで動く)
	 * @param srcbytes 復号化したい文字列のバイナリ	
	 * @param keybytes 復号化に使うキーのバイナリ
	 * @param ivbytes これの暗号化を行った暗号化ベクタ
	 * @return 復号化した文字列
	 */
	public static final String getAESDecodeString(byte[] srcbytes, byte[] keybytes, byte[] ivbytes) {
		String ret = null;
		try {
			Key key = new SecretKeySpec(keybytes, "AES");
			IvParameterSpec ivparam = new IvParameterSpec(ivbytes);
			Cipher cipher = Cipher.getInstance(AES_CBC_5PAD);
			cipher.init(Cipher.DECRYPT_MODE, key, ivparam);

			byte[] byteresult = cipher.doFinal(srcbytes);

			// 文字コードが UTF-8 なら
			ret = new String(byteresult, "UTF-8");
		} catch (Exception e) {
			// Any failure, such as a wrong key, IV or padding, leaves null as the result.
			Logger.d("decode", "error");
		}
		return ret;
	}	
	
	
	/**
	 * 暗号化用のキーを生成
	 * 
	 * @return　キー
	 */
	public static final Key makeRandomKey()
	{
        byte[] bs = new byte[TOKEN_LENGTH];
        StringBuffer sb = new StringBuffer();

        KeyGenerator gen = null;
		try {
			gen = KeyGenerator.getInstance("AES");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			gen.init(128, random);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return gen.generateKey();

	}	
}
