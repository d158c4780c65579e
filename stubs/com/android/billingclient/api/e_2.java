/* Stand-in for Play Billing product query parameters: the SKUs to look up. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class e_2 {
	final List<String> skus;

	private e_2(final List<String> skus) {
		this.skus = skus;
	}

	public static a_2 c() {
		return new a_2();
	}

	public static final class a_2 {
		private final List<String> skus = new ArrayList<String>();

		public a_2 b(final List<String> skuList) {
			skus.addAll(skuList);
			return this;
		}

		/** Sets the product type; the stand-in sells only in-app products. */
		public a_2 c(final String type) {
			return this;
		}

		public e_2 a() {
			return new e_2(new ArrayList<String>(skus));
		}
	}
}
