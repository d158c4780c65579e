package com.lorlezo.match3warriors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.battle.Profile;
import rival.Rival;

/**
 * Starts the game under Robolectric (the host here) and plays the steps given in -Dsteps,
 * separated by spaces: "x,y" taps at screen pixels, "x,y>x2,y2" drags, "back" presses Back and
 * "wait" or "wait:N" lets N frames (default 60) pass. "relaunch" launches the game again on the
 * same files and server, "name:TEXT" fills the registration screen, "rival:NAME" (standard) or
 * "rival:NAME:custom" starts the other player's device, "rival:leave" drops it. After each step it
 * prints the scene number, the player's gold, level and floor, and whether sound is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

	@Test
	public void run() {
		GameHost host = new GameHost(true);
		Rival rival = null;
		host.frames(60);
		print(host, "start");
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			} else if (step.equals("back")) {
				host.back();
			} else if (step.equals("relaunch")) {
				host = host.relaunch();
			} else if (step.startsWith("name:")) {
				host.register(step.substring(5));
			} else if (step.equals("rival:leave")) {
				rival.leave();
			} else if (step.startsWith("rival:")) {
				String[] parts = step.split(":");
				rival = new Rival(parts[1], parts.length > 2 && parts[2].equals("custom"));
			} else if (step.startsWith("wait")) {
				host.frames(step.contains(":") ? Integer.parseInt(step.substring(5)) : 60);
			} else if (step.contains(">")) {
				String[] ends = step.split(">");
				String[] from = ends[0].split(",");
				String[] to = ends[1].split(",");
				host.drag(Integer.parseInt(from[0]), Integer.parseInt(from[1]), Integer.parseInt(to[0]), Integer.parseInt(to[1]));
			} else {
				String[] at = step.split(",");
				host.tap(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
			}
			host.frames(30);
			print(host, step);
		}
	}

	private static void print(GameHost host, String step) {
		Profile profile = host.engine().getConfig();
		System.out.println(step + ": scene " + host.scene() + ", gold " + profile.getMoney() + ", level "
				+ profile.getOnlineLevel() + ", floor " + (profile.getLevelsCompleted() + 2)
				+ ", sound " + (profile.isSoundEnabled() ? "on" : "off")
				+ (host.activity.isFinishing() ? ", game closed" : ""));
	}
}
