/* Stand-in for a Google Sign-In account; the stand-ins never sign one in. */
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {

	/** The server auth code. */
	public abstract String getServerAuthCode();
}
