/* Stand-in for Play Billing flow parameters: the product to buy. */
package com.android.billingclient.api;

public final class c_2 {
	final SkuDetails skuDetails;

	private c_2(final SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public static Builder a() {
		return new Builder();
	}

	public static final class Builder {
		private SkuDetails skuDetails;

		public Builder b(final SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public c_2 a() {
			return new c_2(skuDetails);
		}
	}
}
