package app.stats;

/**
 * A failed call to the game server.
 */
public class GameException extends Exception {

	public GameException(final String message) {
		super(message);
	}
}
