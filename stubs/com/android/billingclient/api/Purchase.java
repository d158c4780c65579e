/* Stand-in for a Play Billing purchase; only made when a test switches the billing stand-in to answer one. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
	private final int state;
	private final String token;
	private final String sku;
	private final String packageName;
	private final long time = System.currentTimeMillis();

	Purchase(final int state, final String token, final String sku, final String packageName) {
		this.state = state;
		this.token = token;
		this.sku = sku;
		this.packageName = packageName;
	}

	/** The order id. */
	public String a() {
		return "GPA." + token;
	}

	/** The package name. */
	public String b() {
		return packageName;
	}

	/** The state: 1 purchased, 2 pending. */
	public int c() {
		return state;
	}

	/** The purchase token. */
	public String d() {
		return token;
	}

	/** The purchase time in ms. */
	public long e() {
		return time;
	}

	/** The SKUs bought. */
	public List<String> f() {
		return Collections.singletonList(sku);
	}
}
