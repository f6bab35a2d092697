/*
 * Public-field record of one order: IDs, signature, signed data and a completion flag.
 */
package jp.co.soltavex.grimoire.android;

public class OrderDto {
	public String orderId;
	public String productId;
	public String signature;
	public String signedData;
	public int completionFlg;
	public int id;
}
