/* Stand-in for a Play Games player. */
package com.google.android.gms.games;

public interface Player {
	/** The player id. */
	String u2();

	/** The display name. */
	String z();
}
