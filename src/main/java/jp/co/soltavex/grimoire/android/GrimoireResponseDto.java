/*
 * Plain public-field holder for a status, a token, error text and order IDs.
 */
package jp.co.soltavex.grimoire.android;

public class GrimoireResponseDto {
	public int status;
	public String token;
	public String errorTitle;
	public String errorMessage;
	public String orderId;
	public String storeProductId;
}
