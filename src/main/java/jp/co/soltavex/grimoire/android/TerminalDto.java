/*
 * Public-field record of a device name, a model name and a message.
 */
package jp.co.soltavex.grimoire.android;

public class TerminalDto {
	public String deviceName;
	public String modelName;
	public String message;
}
