/* Stand-in for Google Sign-In options: nothing is configured without Play services. */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {

		public Builder(final GoogleSignInOptions options) {
		}

		/** Asks for a server auth code for this client id. */
		public Builder requestServerAuthCode(final String clientId) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
