/* Stand-in for the Play Billing client: connects, lists the SKUs asked for and, unless a test switches it, answers every purchase as cancelled (unpaid). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.billing.BillingReadyListener;
import app.billing.ConsumeListener;
import app.billing.Purchase2;
import app.billing.PurchasesListener;
import app.billing.SkuDetailsResponseListener;

public final class a_2 {
	/** What a purchase flow answers: 0 cancelled by the user, 1 purchased, 2 pending. Only tests change it. */
	private static volatile int purchaseAnswer;
	private final Context context;
	private final PurchasesListener listener;
	private final Set<String> listed = new HashSet<String>();

	private a_2(final Context context, final PurchasesListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder c(final Context context) {
		return new Builder(context);
	}

	/** For tests: later purchase flows answer 0 cancelled (the default), 1 purchased or 2 pending. */
	public static void setPurchaseAnswer(final int state) {
		purchaseAnswer = state;
	}

	/** Consumes a purchase, which succeeds. */
	public void a(final Purchase2 params, final ConsumeListener consumeListener) {
		post(() -> consumeListener.onConsumeResponse(new d_2(0), params.getToken()));
	}

	/** Starts a purchase flow; a SKU this client has not listed fails with 4 (item unavailable). */
	public d_2 b(final Activity activity, final c_2 params) {
		final String sku = params.skuDetails.b();
		if (!listed.contains(sku)) {
			return new d_2(4);
		}
		final int state = purchaseAnswer;
		post(() -> {
			if (state == 0) {
				listener.onPurchasesUpdated(new d_2(1), null);
			} else {
				listener.onPurchasesUpdated(new d_2(0), Collections.singletonList(new Purchase(state, UUID.randomUUID().toString(), sku, context.getPackageName())));
			}
		});
		return new d_2(0);
	}

	/** Lists the details of exactly the SKUs asked for. */
	public void d(final e_2 params, final SkuDetailsResponseListener detailsListener) {
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skus) {
			listed.add(sku);
			details.add(new SkuDetails(sku, "$0.99"));
		}
		post(() -> detailsListener.onSkuDetailsResponse(new d_2(0), details));
	}

	/** Connects, which succeeds. */
	public void e(final BillingReadyListener readyListener) {
		post(() -> readyListener.onBillingSetupFinished(new d_2(0)));
	}

	/** Runs the callback on the main looper, as the library does. */
	private static void post(final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesListener listener;

		private Builder(final Context context) {
			this.context = context;
		}

		public Builder c(final PurchasesListener purchasesListener) {
			listener = purchasesListener;
			return this;
		}

		/** Allows pending purchases. */
		public Builder b() {
			return this;
		}

		public a_2 a() {
			return new a_2(context, listener);
		}
	}
}
