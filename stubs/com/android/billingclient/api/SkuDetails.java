/* Stand-in for Play Billing product details. */
package com.android.billingclient.api;

public final class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(final String sku, final String price) {
		this.sku = sku;
		this.price = price;
	}

	/** The price label. */
	public String a() {
		return price;
	}

	/** The SKU id. */
	public String b() {
		return sku;
	}
}
