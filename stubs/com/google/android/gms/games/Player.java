/* Stand-in for a Play Games player. */
package com.google.android.gms.games;

public interface Player {
	/** The player id. */
	String getPlayerId();

	/** The display name. */
	String getDisplayName();
}
