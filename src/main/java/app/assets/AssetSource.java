package app.assets;

import android.content.res.AssetManager;

import java.io.File;

import org.w3c.dom.Element;

import app.battle.Inventory;
import app.battle.Profile;
import app.game.sprites.Player2;

/**
 * The APK's assets and the saved game: the profile, the inventory and the player's equipment.
 * The set and save methods keep what they are given; commit writes it out.
 */
public interface AssetSource {

	void setFilesDir(File filesDir);

	void setAssetManager(AssetManager assetManager);

	AssetManager getAssetManager();

	/**
	 * The saved settings element, or null when there is none.
	 */
	Element loadProfile();

	Element getInventoryXml();

	Element getPlayerXml();

	void setProfile(Profile profile);

	void setInventory(Inventory inventory);

	void setPlayer(Player2 player);

	default void saveProfile(final Profile profile) {
		setProfile(profile);
	}

	default void saveInventory(final Inventory inventory) {
		setInventory(inventory);
	}

	default void savePlayer(final Player2 player) {
		setPlayer(player);
	}

	void commit();
}
