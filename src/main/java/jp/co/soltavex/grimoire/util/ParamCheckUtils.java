/*
 * Derives a key as the SHA-256 hash of the udid joined to a fixed string.
 */
package jp.co.soltavex.grimoire.util;

public class ParamCheckUtils
{
	public static final String createEncryptKey(String udid){
		String authKey = "YOUR_AUTH_KEY";

		String localKey = Encrypter.getHash(udid+authKey, "SHA-256");
		return localKey;
	}
}
