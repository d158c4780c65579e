/* Stand-in for Play services' Auth entry point. */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi {

		/** Reads the result the sign-in screen returned: without Play services it holds no account. */
		public GoogleSignInResult getSignInResultFromIntent(final Intent data) {
			return new GoogleSignInResult(null);
		}
	}
}
