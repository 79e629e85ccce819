package com.welrirel.meiren.jni;

/**
 * One pay order from the game.
 */
public class ZxhdPayInfo {
	/**
	 * All fields are plain text, even the level and the price.
	 */
	public String OrderNo;
	public String productId;
	// the store's sku
	public String otherProductId;
	public String roleId;
	public String roleLevel;
	// the price as decimal text, for example "0.99"
	public String otherMoneyNum;
}
