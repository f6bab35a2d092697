/*
 * Plain holder for one background music entry: file path, data name, MD5 and URL scheme, with no
 * logic.
 */
package jp.co.soltavex.grimoire.android;

public class BgmDataDto {
	public String filePath;
	public String dataName;
	public String md5;
	public String urlScheme;
}
