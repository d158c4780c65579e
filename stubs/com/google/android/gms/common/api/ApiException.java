/* Stand-in for Play services' API failure. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	public ApiException(final int statusCode) {
		super(statusCode + ": ");
	}
}
