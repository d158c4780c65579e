/* Stand-in for Google Sign-In's entry point. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

	public static GoogleSignInClient getClient(final Context context, final GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}
}
