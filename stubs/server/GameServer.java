/* Stand-in for the game's server: a plain loopback server speaking the protocol of app.stats.GameApi (HTTP pages
 * under /match3warriors/) and app.stats.GameSocket (versus matches). All state is kept in memory. */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Binds 127.0.0.1 only, on free ports. Every page and socket message runs under this object's
 * lock; replies on a socket are written under the connection's own lock.
 */
public final class GameServer {
	private static final int START_POINTS = 500;
	private static final int ROUND_SECONDS = 30;
	/** The stand-in does not replay the boards: after this many rounds the side that moved more wins. */
	private static final int ROUNDS = 3;
	/** Levels and xp never change here: every player is level 1 with 0 of 100 xp. */
	private static final int LEVEL = 1;
	private static final Item DEFAULT_WEAPON = new Item(null, 6, 1, "short_sword_brown");
	private static final Item DEFAULT_SHIELD = new Item(null, 7, 1, "triangle_shield_red");
	/** Item kinds of the slots b..h of k.php: weapon, shield, two rings, three potions. */
	private static final int[] SLOT_TYPES = {6, 7, 10, 10, 8, 8, 8};
	/** The potion values a standard match draws from: those of data/shop/potions.dat (there is no 5). */
	private static final int[] STANDARD_POTIONS = {0, 1, 2, 3, 4, 6, 7, 8, 9};
	private static final String[] SLOT_TAGS = {"weapon", "shield", "ring_1", "ring_2", "potion_1", "potion_2", "potion_3"};

	/** An owned item or a shop offer; value is the +level of weapons and shields, the VALUE of the props file otherwise. */
	private record Item(String id, int type, int value, String name) {
		/** The rule of ShopCatalog.priceOf, read as battle points. */
		int price() {
			if (type == 6)
				return (1 << value) * 40;
			if (type == 7)
				return (1 << value) * 30;
			return value >= 0 && value < 10 ? new int[]{25, 50, 100, 50, 100, 250, 500, 125, 100, 125}[value] : 0;
		}

		Item renew() {
			return new Item(UUID.randomUUID().toString(), type, value, name);
		}
	}

	private static final class Player {
		final String token = UUID.randomUUID().toString().replace("-", "");
		String name;
		int points = START_POINTS;
		final Map<String, Item> items = new LinkedHashMap<>();
		/** Item uuids of SLOT_TAGS, "" for an empty slot. */
		final String[] loadout = {"", "", "", "", "", "", ""};
		final Map<Integer, Integer> floors = new HashMap<>();
		/** Versus wins: standard, custom. */
		final int[] wins = new int[2];

		Item slot(final int index) {
			return items.get(loadout[index]);
		}
	}

	/** One socket client; kind is 1 (standard) or 2 (custom) once it has searched. */
	private static final class Conn {
		final Socket socket;
		Player player;
		String name = "";
		int kind;
		Match match;
		boolean ready;
		boolean done;
		int hp;
		int moves;
		int played;
		Item weapon;
		Item shield;
		final int[] potions = {-1, -1, -1};

		Conn(final Socket socket) {
			this.socket = socket;
		}

		/** One write per reply, '@' included, so the client never reads a lone terminator. */
		synchronized void send(final String message) {
			try {
				OutputStream output = socket.getOutputStream();
				output.write((message + "@").getBytes(UTF_8));
				output.flush();
			} catch (IOException e) {}
		}
	}

	private static final class Match {
		final Conn first;
		final Conn second;
		int round;
		boolean resolved = true;
		boolean over;

		Match(final Conn first, final Conn second) {
			this.first = first;
			this.second = second;
		}

		Conn other(final Conn conn) {
			return conn == first ? second : first;
		}
	}

	private final HttpServer http;
	private final ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "game-server");
		thread.setDaemon(true);
		return thread;
	});
	private final Timer timer = new Timer("game-server-rounds", true);
	private final Random random = new Random();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, Player> devices = new HashMap<>();
	private final Set<String> purchases = new HashSet<>();
	private final List<String> crashes = new ArrayList<>();
	private final List<Conn> conns = new ArrayList<>();
	private final List<List<Conn>> queues = List.of(new ArrayList<>(), new ArrayList<>());
	private final Item[] offers = {
			new Item(null, 6, 2, "long_sword_silver").renew(), new Item(null, 6, 3, "great_axe_gold").renew(),
			new Item(null, 7, 2, "round_shield_wood").renew(), new Item(null, 7, 3, "tower_shield_steel").renew(),
			new Item(null, 8, 1, "health_25").renew(), new Item(null, 8, 2, "health_50").renew(),
			new Item(null, 8, 3, "armour_10").renew(), new Item(null, 8, 6, "extra_turn").renew(),
			new Item(null, 8, 9, "destroy_tiles").renew()};

	private GameServer() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = new ServerSocket(0, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.setExecutor(pool);
		page("c.php", this::signUp);
		page("m.php", f -> known(f, p -> "<data><battle_points>" + p.points + "</battle_points></data>"));
		page("g.php", f -> {
			Player p = players.get(value(f, "a"));
			return "<data><fixed_position>" + rank(p, 1) + "</fixed_position><custom_position>" + rank(p, 2) + "</custom_position></data>";
		});
		page("f.php", f -> highscores());
		page("j.php", f -> known(f, this::items));
		page("r.php", f -> levels());
		page("i.php", f -> known(f, this::profile));
		page("l.php", f -> known(f, p -> offers()));
		// The server half of the licence check in SceneRenderer.scheduleTimeout: it always refuses.
		page("z.php", f -> "<data><online>1</online></data>");
		page("n.php", f -> result(f, this::buy));
		page("v.php", f -> result(f, this::sell));
		page("k.php", f -> result(f, this::saveLoadout));
		page("q.php", f -> result(f, this::saveScore));
		page("s.php", f -> result(f, this::verifyPurchase));
		page("crash.php", f -> {
			crashes.add(URLDecoder.decode(value(f, "stacktrace"), UTF_8));
			return "<data><result>0</result></data>";
		});
	}

	public static GameServer start() throws IOException {
		GameServer gameServer = new GameServer();
		gameServer.http.start();
		gameServer.pool.execute(gameServer::accept);
		return gameServer;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return server.getLocalPort();
	}

	public void stop() {
		timer.cancel();
		http.stop(0);
		try {
			server.close();
		} catch (IOException e) {}
		synchronized (this) {
			for (Conn conn : conns)
				try {
					conn.socket.close();
				} catch (IOException e) {}
		}
		pool.shutdownNow();
	}

	// ---- HTTP ----

	/**
	 * Fields arrive as a=..&b=.. without URL encoding; repeated keys (g[], e[]) keep every value.
	 * A page answering null gets status 403, which GameApi turns into a GameException.
	 */
	private void page(final String name, final Function<Map<String, List<String>>, String> page) {
		http.createContext("/match3warriors/" + name, exchange -> {
			Map<String, List<String>> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
				int equals = field.indexOf('=');
				if (equals > 0)
					form.computeIfAbsent(field.substring(0, equals), k -> new ArrayList<>()).add(field.substring(equals + 1));
			}
			String reply;
			synchronized (this) {
				try {
					reply = page.apply(form);
				} catch (RuntimeException e) {
					reply = "<data><result>1</result></data>";
				}
			}
			byte[] body = (reply == null ? "<data><result>1</result></data>" : reply).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(reply == null ? 403 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static String value(final Map<String, List<String>> form, final String key) {
		List<String> values = form.get(key);
		return values == null ? "" : values.get(0);
	}

	private static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Pages without a result tag: an unknown token gets status 403. */
	private String known(final Map<String, List<String>> form, final Function<Player, String> page) {
		Player player = players.get(value(form, "a"));
		return player == null ? null : page.apply(player);
	}

	/** Pages with a result tag: 1 for an unknown token, else what the action decides (0 done, 1 refused). */
	private String result(final Map<String, List<String>> form, final Action action) {
		Player player = players.get(value(form, "a"));
		return "<data><result>" + (player != null && action.run(player, form) ? 0 : 1) + "</result></data>";
	}

	private interface Action {
		boolean run(Player player, Map<String, List<String>> form);
	}

	/** b is the Base64 URL-safe name with line breaks; a known device id keeps its player and token. */
	private String signUp(final Map<String, List<String>> form) {
		String device = value(form, "a");
		String name = new String(Base64.getUrlDecoder().decode(value(form, "b").replaceAll("\\s", "")), UTF_8).strip();
		if (device.isEmpty() || name.isEmpty())
			return "<data><result>1</result></data>";
		Player player = devices.get(device);
		if (player == null) {
			player = new Player();
			Item weapon = DEFAULT_WEAPON.renew();
			Item shield = DEFAULT_SHIELD.renew();
			player.items.put(weapon.id(), weapon);
			player.items.put(shield.id(), shield);
			player.loadout[0] = weapon.id();
			player.loadout[1] = shield.id();
			devices.put(device, player);
			players.put(player.token, player);
		}
		player.name = name;
		return "<data><result>0</result><id>" + player.token + "</id></data>";
	}

	/** Type 0: the sum of the player's best floor scores; 1 and 2: versus wins. */
	private static int score(final Player player, final int type) {
		return type == 0 ? player.floors.values().stream().mapToInt(Integer::intValue).sum() : player.wins[type - 1];
	}

	/** Players with a non-zero score, best first; ties keep sign-up order. */
	private List<Player> ranked(final int type) {
		List<Player> list = new ArrayList<>();
		for (Player player : players.values())
			if (score(player, type) > 0)
				list.add(player);
		list.sort((a, b) -> score(b, type) - score(a, type));
		return list;
	}

	private int rank(final Player player, final int type) {
		return player == null ? 0 : ranked(type).indexOf(player) + 1;
	}

	private String highscores() {
		StringBuilder xml = new StringBuilder("<data><highscores>");
		for (int type = 0; type < 3; type++) {
			List<Player> list = ranked(type);
			for (Player player : list.subList(0, Math.min(50, list.size())))
				xml.append("<highscore><type>").append(type).append("</type><name>").append(escape(player.name))
						.append("</name><score>").append(score(player, type)).append("</score></highscore>");
		}
		return xml.append("</highscores></data>").toString();
	}

	private String items(final Player player) {
		StringBuilder xml = new StringBuilder("<data><items>");
		for (Item item : player.items.values())
			xml.append("<item><id>").append(item.id()).append("</id><type>").append(item.type()).append("</type><value>")
					.append(item.value()).append("</value><name>").append(item.name()).append("</name></item>");
		return xml.append("</items></data>").toString();
	}

	/** Floors 0..49 that have a score, each with the best over all players. */
	private String levels() {
		Map<Integer, Integer> best = new TreeMap<>();
		for (Player player : players.values())
			player.floors.forEach((floor, gold) -> best.merge(floor, gold, Math::max));
		StringBuilder xml = new StringBuilder("<data><levels>");
		best.forEach((floor, gold) -> xml.append("<level><id>").append(floor).append("</id><score>").append(gold).append("</score></level>"));
		return xml.append("</levels></data>").toString();
	}

	private String profile(final Player player) {
		StringBuilder xml = new StringBuilder("<data>");
		for (int i = 0; i < SLOT_TAGS.length; i++)
			xml.append('<').append(SLOT_TAGS[i]).append('>').append(player.loadout[i]).append("</").append(SLOT_TAGS[i]).append('>');
		return xml.append("<level>" + LEVEL + "</level><current_xp>0</current_xp><next_xp>100</next_xp></data>").toString();
	}

	private String offers() {
		StringBuilder xml = new StringBuilder("<data><items>");
		for (Item item : offers)
			xml.append("<item id=\"").append(item.id()).append("\" type=\"").append(item.type()).append("\" value=\"").append(item.value())
					.append("\" price=\"").append(item.price()).append("\" name=\"").append(item.name()).append("\"/>");
		return xml.append("</items></data>").toString();
	}

	/** The bought item keeps the offer's uuid (the shop screen adds that very entity); the offer is restocked under a new one. */
	private boolean buy(final Player player, final Map<String, List<String>> form) {
		for (int i = 0; i < offers.length; i++)
			if (offers[i].id().equals(value(form, "b")) && player.points >= offers[i].price()) {
				player.points -= offers[i].price();
				player.items.put(offers[i].id(), offers[i]);
				offers[i] = offers[i].renew();
				return true;
			}
		return false;
	}

	/** Sold for half the price; a slot holding the item is emptied. */
	private boolean sell(final Player player, final Map<String, List<String>> form) {
		Item item = player.items.remove(value(form, "b"));
		if (item == null)
			return false;
		player.points += item.price() / 2;
		for (int i = 0; i < SLOT_TYPES.length; i++)
			if (player.loadout[i].equals(item.id()))
				player.loadout[i] = "";
		return true;
	}

	/** b..h: every non-empty uuid must be an owned item of the slot's kind, or nothing is saved. */
	private boolean saveLoadout(final Player player, final Map<String, List<String>> form) {
		String[] ids = new String[SLOT_TYPES.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = value(form, String.valueOf((char) ('b' + i)));
			Item item = player.items.get(ids[i]);
			if (!ids[i].isEmpty() && (item == null || item.type() != SLOT_TYPES[i]))
				return false;
		}
		System.arraycopy(ids, 0, player.loadout, 0, ids.length);
		return true;
	}

	/** b floor (0..49), c gold; the best gold per floor is kept. The other fields are not checked. */
	private boolean saveScore(final Player player, final Map<String, List<String>> form) {
		int floor = Integer.parseInt(value(form, "b"));
		int gold = Integer.parseInt(value(form, "c"));
		if (floor < 0 || floor >= 50 || gold < 0)
			return false;
		player.floors.merge(floor, gold, Math::max);
		return true;
	}

	/** Credits N points per "N_bp" SKU in e[], once per purchase token d. */
	private boolean verifyPurchase(final Player player, final Map<String, List<String>> form) {
		int points = 0;
		for (String sku : form.getOrDefault("e[]", List.of()))
			if (sku.endsWith("_bp"))
				points += Integer.parseInt(sku.substring(0, sku.indexOf('_')));
		if (purchases.add(value(form, "d")))
			player.points += points;
		return true;
	}

	// ---- Socket ----

	private void accept() {
		while (!server.isClosed())
			try {
				Socket socket = server.accept();
				// A real-time game's server sends each small reply at once: with Nagle's algorithm on, a reply written
				// right after another (a round's result, then the match result) waits for the first one's acknowledgement.
				socket.setTcpNoDelay(true);
				Conn conn = new Conn(socket);
				synchronized (this) {
					conns.add(conn);
				}
				pool.execute(() -> serve(conn));
			} catch (IOException | RejectedExecutionException e) {}
	}

	/** Client messages carry no terminator, so they are cut from the stream by their known shapes. */
	private void serve(final Conn conn) {
		StringBuilder buffer = new StringBuilder();
		byte[] bytes = new byte[256];
		try (Socket socket = conn.socket) {
			InputStream input = socket.getInputStream();
			for (int read; (read = input.read(bytes)) != -1;) {
				buffer.append(new String(bytes, 0, read, ISO_8859_1));
				for (int length; (length = messageLength(buffer)) > 0; buffer.delete(0, length))
					onMessage(conn, buffer.substring(0, length));
			}
		} catch (IOException e) {}
		left(conn);
	}

	/**
	 * Length of the first whole message, 0 while it is incomplete. 1 and 2 (search) carry free text
	 * and are sent alone, as the client waits for their answer: they take the whole buffer. 11, 14
	 * and 17 have no field. 5 has four fields and 6 and 7 one; those fields are grid coordinates,
	 * potion slots and tile colours, all single digits. Anything else is skipped a byte at a time.
	 */
	private static int messageLength(final CharSequence buffer) {
		if (buffer.length() < 2)
			return 0;
		char code = buffer.charAt(0);
		if ((code == '1' || code == '2') && buffer.charAt(1) == ':')
			return buffer.length();
		if (code == '1')
			return 2;
		int fields = code == '5' ? 4 : code == '6' || code == '7' ? 1 : 0;
		if (fields == 0)
			return 1;
		for (int i = 1; i < 1 + 2 * fields && i < buffer.length(); i += 2)
			if (buffer.charAt(i) != ':' || (i + 1 < buffer.length() && !Character.isDigit(buffer.charAt(i + 1))))
				return 1;
		return buffer.length() < 1 + 2 * fields ? 0 : 1 + 2 * fields;
	}

	private synchronized void onMessage(final Conn conn, final String message) {
		Match match = conn.match;
		Conn other = match == null || match.over ? null : match.other(conn);
		switch (message.length() < 2 ? message : message.substring(0, 2)) {
		case "1:", "2:" -> search(conn, message);
		case "11" -> {
			conn.ready = true;
			if (other != null && other.ready)
				startRound(match);
		}
		case "14" -> {
			conn.done = true;
			if (other != null && other.done)
				endRound(match, match.round);
		}
		// A move or a bomb: the opponent's damage and block are the server's to compute, which this
		// stand-in does not, so the other side gets 0 and 0 and keeps its view of the grid.
		case "5:", "7:" -> {
			conn.played++;
			if (other != null)
				other.send("19:0:0");
		}
		case "6:" -> {
			int slot = message.charAt(2) - '0';
			if (other != null && slot < 3 && conn.potions[slot] >= 0) {
				other.send("6:" + conn.potions[slot]);
				conn.potions[slot] = -1;
			}
		}
		case "17" -> {
			Player player = conn.player;
			if (match != null && !match.over) {
				match.over = true;
				if (player != null)
					player.wins[conn.kind - 1]++;
			}
			conn.send("17:" + Math.max(1, player == null || conn.kind == 0 ? 0 : player.wins[conn.kind - 1]));
		}
		default -> {}
		}
	}

	/** 1:name:id or 2:name:id; id is the c.php token, and an unknown one still plays with the default kit. */
	private void search(final Conn conn, final String message) {
		if (conn.kind != 0)
			return;
		int last = Math.max(1, message.lastIndexOf(':'));
		conn.kind = message.charAt(0) - '0';
		conn.name = new String(message.substring(Math.min(2, last), last).getBytes(ISO_8859_1), UTF_8).replaceAll("[:@]", "_");
		conn.player = players.get(message.substring(last + 1));
		conn.send("0");
		List<Conn> queue = queues.get(conn.kind - 1);
		queue.add(conn);
		if (queue.size() < 2)
			return;
		Match match = new Match(queue.remove(0), queue.remove(0));
		// Non-negative: the seed also picks the music track by seed % 2.
		long seed = random.nextLong() & Long.MAX_VALUE;
		for (Conn side : new Conn[]{match.first, match.second}) {
			side.match = match;
			kit(side);
		}
		for (Conn side : new Conn[]{match.first, match.second}) {
			Conn opponent = match.other(side);
			side.send("4:" + seed + ":" + side.hp + ":" + side.weapon.name() + ":" + side.weapon.value() + ":" + side.shield.name() + ":"
					+ side.shield.value() + ":" + side.moves + ":" + side.potions[0] + ":" + side.potions[1] + ":" + side.potions[2] + ":"
					+ opponent.name + ":" + opponent.hp + ":" + opponent.weapon.name() + ":" + opponent.shield.name());
		}
	}

	/**
	 * Standard: hp 20, the default weapon and shield, 3 moves, 3 random potions. Custom (known player):
	 * hp level*10+10 plus health rings, one more move per extra turn ring, the saved weapon,
	 * shield and potions (by value, as ShopCatalog.potionId reads them).
	 */
	private void kit(final Conn conn) {
		conn.hp = 20;
		conn.moves = 3;
		conn.weapon = DEFAULT_WEAPON;
		conn.shield = DEFAULT_SHIELD;
		for (int i = 0; i < 3; i++)
			conn.potions[i] = STANDARD_POTIONS[random.nextInt(STANDARD_POTIONS.length)];
		Player player = conn.player;
		if (conn.kind != 2 || player == null)
			return;
		conn.hp = LEVEL * 10 + 10;
		if (player.slot(0) != null)
			conn.weapon = player.slot(0);
		if (player.slot(1) != null)
			conn.shield = player.slot(1);
		for (int i = 2; i < 4; i++) {
			Item ring = player.slot(i);
			if (ring != null && ring.value() < 5)
				conn.hp += 5 * (ring.value() + 1);
			else if (ring != null && ring.value() == 12)
				conn.moves++;
		}
		for (int i = 0; i < 3; i++)
			conn.potions[i] = player.slot(4 + i) == null ? -1 : player.slot(4 + i).value();
	}

	/** Both sides are ready: the round starts, and ends when both have used their moves or the time runs out. */
	private void startRound(final Match match) {
		final int round = ++match.round;
		match.resolved = false;
		for (Conn side : new Conn[]{match.first, match.second}) {
			side.ready = false;
			side.done = false;
			side.send("13:" + ROUND_SECONDS);
		}
		// Two seconds over the limit cover the client's countdown before the round.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (GameServer.this) {
					endRound(match, round);
				}
			}
		}, (ROUND_SECONDS + 2) * 1000L);
	}

	/**
	 * Code 8 (BattleState.applyGridState): the first player of the match strikes first, both with 0
	 * damage and no effect, as the server does not replay the boards; the 56 cells of the
	 * opponent's grid are unknown here and sent as 3 (the plain tile).
	 */
	private void endRound(final Match match, final int round) {
		if (match.over || match.resolved || match.round != round)
			return;
		match.resolved = true;
		String cells = ":3".repeat(56);
		match.first.send("8:1:0:0:0:0" + cells);
		match.second.send("8:0:0:0:0:0" + cells);
		// Code 18 (BattleState.switchTurn): 0 kills the receiver's opponent, 1 the receiver.
		if (round >= ROUNDS) {
			Conn winner = match.first.played >= match.second.played ? match.first : match.second;
			winner.send("18:0");
			match.other(winner).send("18:1");
		}
	}

	/** A dropped client leaves the queue; an opponent still in a running match gets 12. */
	private synchronized void left(final Conn conn) {
		conns.remove(conn);
		for (List<Conn> queue : queues)
			queue.remove(conn);
		Match match = conn.match;
		if (match != null && !match.over) {
			match.over = true;
			match.other(conn).send("12");
		}
	}
}
