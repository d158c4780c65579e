/* Stand-in for the Google Mobile Ads reward. */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
