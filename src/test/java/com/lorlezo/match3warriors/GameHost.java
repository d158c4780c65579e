package com.lorlezo.match3warriors;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lorlezo.registration.RegisterActivity;

import app.dungeon.SceneRenderer;
import app.engine.ServiceLocator;
import gpu.GpuStandIn;
import server.GameServer;

/**
 * The host's part of a run under Robolectric: starts the activity, plays the GL thread with the
 * GPU stand-in and hands taps to the game view in screen pixels (480x800 under the test config).
 */
public class GameHost {

	public final ActivityController<Match3WarriorsActivity> controller;
	public final Match3WarriorsActivity activity;
	public final GameView view;
	private final SceneRenderer renderer;
	private final GL11 gl = GpuStandIn.create();
	private final boolean online;
	private int drawn;

	private static GameServer server;

	/**
	 * Starts the game offline: the server's address is a closed port on this machine, so calls are
	 * refused as with no network.
	 */
	public GameHost() {
		this(false);
	}

	/**
	 * Online, the stand-in game server runs on this machine's loopback. It refuses the licence
	 * check, so the game closes itself 8 to 30 seconds (real time) after it starts.
	 */
	public GameHost(boolean online) {
		this.online = online;
		int http = 9;
		int socket = 9;
		if (online) {
			try {
				server = server != null ? server : GameServer.start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			http = server.httpPort();
			socket = server.socketPort();
		}
		System.setProperty("match3warriors.server", "http://127.0.0.1:" + http + "/match3warriors/");
		System.setProperty("match3warriors.crash", "http://127.0.0.1:" + http + "/match3warriors/crash.php");
		System.setProperty("match3warriors.socket.host", "127.0.0.1");
		System.setProperty("match3warriors.socket.port", String.valueOf(socket));
		// Sound effects are loaded from asset descriptors that stay open; no need to log each one.
		dalvik.system.CloseGuard.setEnabled(false);
		// The device's media player: every track is an hour long, so none ends during a run.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		controller = Robolectric.buildActivity(Match3WarriorsActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.gameview);
		renderer = view.getRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, view.getResources().getDisplayMetrics().widthPixels,
				view.getResources().getDisplayMetrics().heightPixels);
		frames(1);
	}

	public ServiceLocator engine() {
		return view.getEngine();
	}

	public int scene() {
		return engine().getPlatform().getScene();
	}

	/** Draws frames as the GL thread would, letting the main thread run its messages between. */
	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			// The game's clock moves on by one 60 Hz frame, so frames need not wait for real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idle();
			// On a phone the GL thread sleeps between frames, which frees the lock that drawing holds
			// for the game's own threads (a screen's refresh); back to back frames would shut them out.
			if (++drawn % 100 == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Runs frames until the scene is the one given, or fails after the limit. */
	public void until(int scene, int limit) {
		for (int i = 0; i < limit && scene() != scene; i++) {
			frames(1);
		}
		if (scene() != scene) {
			throw new AssertionError("scene " + scene() + ", expected " + scene);
		}
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	public void drag(int x, int y, int toX, int toY) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		frames(1);
		touch(MotionEvent.ACTION_UP, toX, toY);
		frames(1);
	}

	/** Pauses and stops the activity, then launches the game again on the same files and server. */
	public GameHost relaunch() {
		controller.pause().stop();
		return new GameHost(online);
	}

	/**
	 * Plays the system's part when the game opens the registration screen: types the name, presses
	 * Register, leaves with Back if the screen refused it (an empty name) and hands the screen's
	 * result back to the game.
	 */
	public void register(String name) {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		((EditText) register.findViewById(R.id.name)).setText(name);
		register.findViewById(R.id.register).performClick();
		if (!register.isFinishing()) {
			register.onBackPressed();
		}
		shadowOf(activity).receiveResult(intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		frames(2);
	}

	/** Leaves the first launch's help screen for the title, and waits until it has faded in. */
	public GameHost title() {
		back();
		until(1, 300);
		frames(30);
		return this;
	}

	/**
	 * Runs frames, with a short real pause each, until the game's own threads have had their
	 * answer from the server; fails after 20 seconds.
	 */
	public void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			frames(1);
			Thread.sleep(20);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("still waiting");
		}
		frames(2);
	}

	public void back() {
		activity.onBackPressed();
		frames(2);
	}
}
