/*
 * Stores three save parts, the profile, inventory and player, as separate UTF-8 XML files in the
 * folder given by setFilesDir, and also holds the asset manager for asset readers. Loading parses
 * one file into its root element. Saving happens only in commit, which serialises whichever
 * objects were registered through the setters. Both loading and saving resolve names against that
 * folder.
 */
package storage;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.w3c.dom.Element;

import app.assets.AssetSource;
import app.battle.Inventory;
import app.battle.Profile;
import app.game.sprites.Player2;
import app.util.Logger;
import app.util.XmlUtil;

/**
 * Keeps the saved game as XML files in the app's files folder.
 */
public class XmlConfigSource implements AssetSource {

	private static final String PROFILE_FILE = "settings.xml";
	private static final String INVENTORY_FILE = "inventory.xml";
	private static final String PLAYER_FILE = "player.xml";

	private final Logger logger;
	private File filesDir;
	private AssetManager assetManager;
	private Profile profile;
	private Inventory inventory;
	private Player2 player;

	public XmlConfigSource(final Logger logger) {
		this.logger = logger;
	}

	public void setFilesDir(final File filesDir) {
		this.filesDir = filesDir;
	}

	public void setAssetManager(final AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	public Element loadProfile() {
		return read(PROFILE_FILE);
	}

	public Element getInventoryXml() {
		return read(INVENTORY_FILE);
	}

	public Element getPlayerXml() {
		return read(PLAYER_FILE);
	}

	public void setProfile(final Profile profile) {
		this.profile = profile;
	}

	public void setInventory(final Inventory inventory) {
		this.inventory = inventory;
	}

	public void setPlayer(final Player2 player) {
		this.player = player;
	}

	/**
	 * Writes what was set; a part that was never set (the game not yet built) is left as it is.
	 */
	public void commit() {
		if (profile != null) {
			write(PROFILE_FILE, profile.toXml());
		}
		if (inventory != null) {
			write(INVENTORY_FILE, inventory.toXml());
		}
		if (player != null) {
			write(PLAYER_FILE, player.toXml());
		}
	}

	private Element read(final String name) {
		File file = new File(filesDir, name);
		// A missing file is not an error. It yields null, as a file that fails to read or parse
		// does, so callers must handle null.
		if (!file.exists()) {
			return null;
		}
		try {
			return XmlUtil.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getDocumentElement();
		} catch (Exception e) {
			logger.logException(e);
			return null;
		}
	}

	private void write(final String name, final String xml) {
		// Overwrites the file from the start. A failed write is only logged, so commit goes on to
		// the remaining parts.
		try (OutputStream output = new FileOutputStream(new File(filesDir, name))) {
			output.write(xml.getBytes("UTF-8"));
		} catch (Exception e) {
			logger.logException(e);
		}
	}
}
