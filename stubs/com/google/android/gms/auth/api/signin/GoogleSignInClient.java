/* Stand-in for the Google Sign-In client: without Play services no account ever signs in. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {

	/** The sign-in screen's intent; no activity answers it here. */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	/** Signs out, which always succeeds. */
	public Task<Void> signOut() {
		return new Task<Void>(null, null);
	}

	/** Silent sign-in, which fails. */
	public Task<GoogleSignInAccount> silentSignIn() {
		return new Task<GoogleSignInAccount>(null, new ApiException(ConnectionResult.SERVICE_MISSING));
	}
}
