/*
 * Holds shared game services for lookup by type. The billing state and profile are fixed at
 * construction; every other service starts null and is filled in by its setter, and each getter
 * returns whatever was last set. Nothing here creates, checks or links services, so callers must
 * run the setters before reading, in whatever order their dependencies need.
 */
package app.engine;

import app.assets.AssetLoader;
import app.assets.AssetSource;
import app.battle.BattleState;
import app.battle.BillingState;
import app.battle.Inventory;
import app.battle.Profile;
import app.battle.ShopCatalog;
import app.battle.ShopLayout;
import app.game.sprites.Player2;
import app.input.Settings;
import app.stats.GameApi;
import app.stats.GameSocket;
import app.ui.MessageBox;
import app.util.Audio;
import app.util.Logger;
import render.text.AnimationRegistry;
import render.text.FontRenderer;
import render.text.GlState;
import render.text.TextureLoader;

public class ServiceLocator {
	/**
	 * platform and config are final and have no setters, so they keep the constructor's values.
	 */
	private final BillingState platform;
	private final Profile config;
	
	/**
	 * Any ResourceIndex implementation can be set here, such as a ResourceTable, which loads each
	 * resource on its first lookup.
	 */
	private ResourceIndex textureRegistry;
	private AnimationRegistry animationCache;
	
	/**
	 * One field name differs from its type: camera holds a GameApi. Match by type when wiring or
	 * reading.
	 */
	private Audio audio;
	private Inventory inventory;
	private ShopCatalog shopCatalog;
	private AssetSource assets;
	private Logger logger;
	private GameSocket gameSocket;
	private GameApi camera;
	private Player2 player;
	/**
	 * A PropertyLoader takes its own AssetLoader, AnimationRegistry and ResourceIndex; nothing
	 * here ties them to the fileReader, animationCache and textureRegistry fields, so sharing
	 * instances is up to the wiring code.
	 */
	private PropertyLoader propertyLoader;
	private AssetLoader fileReader;
	private ShopLayout shopLayout;
	/**
	 * SoundController is an interface; SoundManager is the Android implementation in this package.
	 */
	private SoundController sound;
	private TextureLoader textureLoader;
	private GlState glState;
	/**
	 * TextureCache needs a GL11 at construction and caches textures by asset path.
	 */
	private TextureCache textureCache;
	private Settings settings;
	private BattleState battleState;
	private FontRenderer fontRenderer;
	private MessageBox messageBox;
	
	/**
	 * Only these two values are needed to construct; every other service is wired afterwards.
	 */
	public ServiceLocator(BillingState platform, Profile config) {
		this.platform = platform;
		this.config = config;
	}
	
	/**
	 * Setters overwrite without checks; passing null clears the service.
	 */
	public void setTextureRegistry(ResourceIndex textureRegistry) {
		this.textureRegistry = textureRegistry;
	}
	
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}
	
	public void setShopCatalog(ShopCatalog shopCatalog) {
		this.shopCatalog = shopCatalog;
	}
	
	public void setAssets(AssetSource assets) {
		this.assets = assets;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void setGameSocket(GameSocket gameSocket) {
		this.gameSocket = gameSocket;
	}
	
	public void setCamera(GameApi camera) {
		this.camera = camera;
	}
	
	public void setPlayer(Player2 player) {
		this.player = player;
	}
	
	public void setPropertyLoader(PropertyLoader propertyLoader) {
		this.propertyLoader = propertyLoader;
	}
	
	public void setFileReader(AssetLoader fileReader) {
		this.fileReader = fileReader;
	}
	
	public void setShopLayout(ShopLayout shopLayout) {
		this.shopLayout = shopLayout;
	}
	
	public void setSound(SoundController sound) {
		this.sound = sound;
	}
	
	public void setTextureLoader(TextureLoader textureLoader) {
		this.textureLoader = textureLoader;
	}

	public void setGlState(GlState glState) {
		this.glState = glState;
	}

	public void setTextureCache(TextureCache textureCache) {
		this.textureCache = textureCache;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	/**
	 * The animation cache, message box, battle state, font renderer and audio are set further
	 * down; they stay null until those setters run.
	 */
	public AnimationRegistry getAnimationCache() {
		return animationCache;
	}

	public MessageBox getMessageBox() {
		return messageBox;
	}

	public BattleState getBattleState() {
		return battleState;
	}

	public FontRenderer getFontRenderer() {
		return fontRenderer;
	}

	public BillingState getPlatform() {
		return platform;
	}

	public Audio getAudio() {
		return audio;
	}

	public ResourceIndex getTextureRegistry() {
		return textureRegistry;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ShopCatalog getShopCatalog() {
		return shopCatalog;
	}

	public AssetSource getAssets() {
		return assets;
	}

	public Logger getLogger() {
		return logger;
	}

	public GameSocket getGameSocket() {
		return gameSocket;
	}

	/**
	 * Returns the GameApi set by setCamera.
	 */
	public GameApi getCamera() {
		return camera;
	}

	public Player2 getPlayer() {
		return player;
	}

	public PropertyLoader getPropertyLoader() {
		return propertyLoader;
	}

	public AssetLoader getFileReader() {
		return fileReader;
	}

	public Profile getConfig() {
		return config;
	}

	public ShopLayout getShopLayout() {
		return shopLayout;
	}

	public SoundController getSound() {
		return sound;
	}

	public TextureLoader getTextureLoader() {
		return textureLoader;
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * These five setters pair with the getters above and, like the rest, simply replace the stored
	 * reference.
	 */
	public void setAnimationCache(AnimationRegistry animationCache) {
		this.animationCache = animationCache;
	}

	public void setMessageBox(MessageBox messageBox) {
		this.messageBox = messageBox;
	}

	public void setBattleState(BattleState battleState) {
		this.battleState = battleState;
	}

	public void setFontRenderer(FontRenderer fontRenderer) {
		this.fontRenderer = fontRenderer;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}
	
}
