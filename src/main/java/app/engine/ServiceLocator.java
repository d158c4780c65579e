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

/**
 * One slot per shared service. Only platform and config are fixed by the constructor; every other
 * slot stays null until its setter runs, so a getter called before wiring returns null. Nothing is
 * created lazily, and a setter replaces any earlier value without a check.
 */
public class ServiceLocator {
	/**
	 * These two are final and cannot be replaced after construction.
	 */
	private final BillingState platform;
	private final Profile config;
	
	private ResourceIndex textureRegistry;
	private AnimationRegistry animationCache;
	
	/**
	 * Field names often differ from their types: renderer holds an Audio, timer a Logger, effects
	 * a GameSocket, camera a GameApi, profile a Player2. Match by type when wiring or reading.
	 */
	private Audio renderer;
	private Inventory gameState;
	private ShopCatalog inputState;
	private AssetSource assets;
	private Logger timer;
	private GameSocket effects;
	private GameApi camera;
	private Player2 profile;
	private PropertyLoader propertyLoader;
	private AssetLoader fileReader;
	private ShopLayout sceneManager;
	private SoundController sound;
	private TextureLoader scene;
	/**
	 * Only a setter exists for this slot.
	 */
	private GlState options;
	private TextureCache textureCache;
	private Settings settings;
	private BattleState inputHandler;
	private FontRenderer frameSet;
	private MessageBox textRenderer;
	
	public ServiceLocator(BillingState platform, Profile config) {
		this.platform = platform;
		this.config = config;
	}
	
	public void setTextureRegistry(ResourceIndex textureRegistry) {
		this.textureRegistry = textureRegistry;
	}
	
	public void setGameState(Inventory gameState) {
		this.gameState = gameState;
	}
	
	public void setInputState(ShopCatalog inputState) {
		this.inputState = inputState;
	}
	
	public void setAssets(AssetSource assets) {
		this.assets = assets;
	}
	
	public void setTimer(Logger timer) {
		this.timer = timer;
	}
	
	public void setEffects(GameSocket effects) {
		this.effects = effects;
	}
	
	public void setCamera(GameApi camera) {
		this.camera = camera;
	}
	
	public void setProfile(Player2 profile) {
		this.profile = profile;
	}
	
	public void setPropertyLoader(PropertyLoader propertyLoader) {
		this.propertyLoader = propertyLoader;
	}
	
	public void setFileReader(AssetLoader fileReader) {
		this.fileReader = fileReader;
	}
	
	public void setSceneManager(ShopLayout sceneManager) {
		this.sceneManager = sceneManager;
	}
	
	public void setSound(SoundController sound) {
		this.sound = sound;
	}
	
	public void setScene(TextureLoader scene) {
		this.scene = scene;
	}

	public void setOptions(GlState options) {
		this.options = options;
	}

	public void setTextureCache(TextureCache textureCache) {
		this.textureCache = textureCache;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	/**
	 * The animation cache, text renderer, input handler, frame set and renderer are set further
	 * down; they stay null until those setters run.
	 */
	public AnimationRegistry getAnimationCache() {
		return animationCache;
	}

	public MessageBox getTextRenderer() {
		return textRenderer;
	}

	public BattleState getInputHandler() {
		return inputHandler;
	}

	public FontRenderer getFrameSet() {
		return frameSet;
	}

	public BillingState getPlatform() {
		return platform;
	}

	public Audio getRenderer() {
		return renderer;
	}

	public ResourceIndex getTextureRegistry() {
		return textureRegistry;
	}

	public Inventory getGameState() {
		return gameState;
	}

	public ShopCatalog getInputState() {
		return inputState;
	}

	public AssetSource getAssets() {
		return assets;
	}

	public Logger getTimer() {
		return timer;
	}

	public GameSocket getEffects() {
		return effects;
	}

	public GameApi getCamera() {
		return camera;
	}

	public Player2 getProfile() {
		return profile;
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

	public ShopLayout getSceneManager() {
		return sceneManager;
	}

	public SoundController getSound() {
		return sound;
	}

	public TextureLoader getScene() {
		return scene;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setAnimationCache(AnimationRegistry animationCache) {
		this.animationCache = animationCache;
	}

	public void setTextRenderer(MessageBox textRenderer) {
		this.textRenderer = textRenderer;
	}

	public void setInputHandler(BattleState inputHandler) {
		this.inputHandler = inputHandler;
	}

	public void setFrameSet(FontRenderer frameSet) {
		this.frameSet = frameSet;
	}

	public void setRenderer(Audio renderer) {
		this.renderer = renderer;
	}
	
}
