/* Stand-in for the other player's device in a versus match: the game's own client (app.stats.GameSocket)
 * searches a match on the game server and then plays its side by itself, one move a round. */
package rival;

import app.stats.GameSocket;
import app.util.Logger;

public final class Rival {
	private final GameSocket socket = new GameSocket(new Logger());

	/** Connects and searches a standard match (code 1) or a custom one (code 2) under the name given. */
	public Rival(final String name, final boolean custom) {
		socket.connect();
		if (custom)
			socket.requestCount(name, "rival");
		else
			socket.requestStatus(name, "rival");
		new Thread(this::play, "rival").start();
	}

	/**
	 * Ready (11) when the match (4) or a round's result (8) arrives; when a round starts (13), one
	 * move, in the first round also the first potion, then the end of its turn (14).
	 */
	private void play() {
		int round = 0;
		for (String reply; (reply = socket.readReply()) != null;) {
			String code = reply.split(":")[0];
			if (code.equals("4") || code.equals("8")) {
				socket.sendCode(11);
			} else if (code.equals("13")) {
				socket.send("5:0:0:1:0");
				if (++round == 1)
					socket.sendValue(0);
				socket.sendCode(14);
			}
		}
	}

	/** Drops the connection, as a player who leaves the match. */
	public void leave() {
		socket.close();
	}
}
