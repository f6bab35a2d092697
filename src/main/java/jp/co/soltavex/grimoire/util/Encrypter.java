/*
 * Hashes a string's UTF-8 bytes with any MessageDigest algorithm and turns the digest into text
 * through Util.hashByte2MD5.
 */
package jp.co.soltavex.grimoire.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ生成
 */
public class Encrypter
{
	/**
	 * 文字列のハッシュを16進文字列で返す
	 * 
	 * @param src
	 *            ハッシュ化する文字列(UTF-8)
	 * @param algorithm
	 *            アルゴリズム名 (SHA-256 など)
	 * @return 小文字の16進文字列
	 */
	public static String getHash(String src, String algorithm)
	{
		try
		{
			return Util.hashByte2MD5(MessageDigest.getInstance(algorithm).digest(
					src.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm name becomes an unchecked IllegalArgumentException whose
			// message is that name.
			throw new IllegalArgumentException(algorithm, e);
		}
	}
}
