/* Stand-in for Play Core's review token. */
package com.google.android.play.core.review;

public final class ReviewInfo {
}
