package jp.co.soltavex.grimoire.android;

public class ImageDataDto {
	public String dataName;
	public String filePath;
	public String md5;
	public String urlScheme;
	public String message;
	
	public String getFileUrl() {
		return urlScheme + "://" + filePath + "/" + dataName;
	}
}
