/* Stand-in for a Google Sign-In result. */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {
	private final GoogleSignInAccount account;

	public GoogleSignInResult(final GoogleSignInAccount account) {
		this.account = account;
	}

	/** Whether an account signed in. */
	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
