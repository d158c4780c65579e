/* Stand-in for Play Games' entry point and the clients it hands out; without Play services no player is found. */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class Games {

	public static GamesClient getGamesClient(final Context context, final GoogleSignInAccount account) {
		return new GamesClient();
	}

	public static PlayersClient getPlayersClient(final Context context, final GoogleSignInAccount account) {
		return new PlayersClient();
	}

	public static final class GamesClient {

		/** Sets where Play Games pop-ups appear; the stand-in shows none. */
		public void setGravityForPopups(final int gravity) {
		}
	}

	public static final class PlayersClient {

		/** The signed-in player, which fails. */
		public Task<Player> getCurrentPlayer() {
			return new Task<Player>(null, new ApiException(ConnectionResult.SERVICE_MISSING));
		}
	}
}
