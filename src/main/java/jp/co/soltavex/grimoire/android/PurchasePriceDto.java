/*
 * Public-field pairing of a product ID with its price string.
 */
package jp.co.soltavex.grimoire.android;

public class PurchasePriceDto {
	public String productId;
	public String price;
}
