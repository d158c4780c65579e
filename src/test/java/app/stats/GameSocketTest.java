/*
 * Checks GameSocket against a local ServerSocket whose address reaches it through system
 * properties. Replies are split on '@', and a piece without '@' is kept until a later read
 * completes it. After a failed connect, requests return fallback values instead of throwing.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class GameSocketTest {

	@Test
	public void repliesAreSplitOnAtAndJoinedAcrossReads() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty("match3warriors.socket.host", "127.0.0.1");
			System.setProperty("match3warriors.socket.port", String.valueOf(server.getLocalPort()));
			GameSocket socket = new GameSocket(new Logger());
			socket.connect();
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				InputStream in = peer.getInputStream();
				// Written before the request, so the reply is waiting when requestStatus reads.
				out.write("2@".getBytes());
				out.flush();
				assertEquals(2, socket.requestStatus("Ann", "id1"));
				byte[] sent = new byte[64];
				// The request goes out as "1:Ann:id1".
				assertEquals("1:Ann:id1", new String(sent, 0, in.read(sent)));
				// "4:12" has no '@' yet, so it is held; "34@" later completes it to "4:1234".
				out.write("13:60@4:12".getBytes());
				out.flush();
				assertEquals("13:60", socket.readReply());
				out.write("34@12@".getBytes());
				out.flush();
				assertEquals("4:1234", socket.readReply());
				assertEquals("12", socket.readReply());
			}
			// The peer has closed, so no reply is left and readReply gives null.
			assertNull(socket.readReply());
		}
	}

	@Test
	public void requestsAfterAFailedConnectFailWithoutThrowing() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			// Closing frees the port, so the connect below is refused.
			port = closed.getLocalPort();
		}
		System.setProperty("match3warriors.socket.host", "127.0.0.1");
		System.setProperty("match3warriors.socket.port", String.valueOf(port));
		GameSocket socket = new GameSocket(new Logger());
		socket.connect();
		// Unconnected, requestStatus falls back to 3 and requestCount to 0.
		assertEquals(3, socket.requestStatus("Ann", "id1"));
		assertEquals(0, socket.requestCount("Ann", "id1"));
		assertNull(socket.readReply());
	}
}
