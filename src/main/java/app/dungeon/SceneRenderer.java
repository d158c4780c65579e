/*
 * Drives the game's OpenGL ES rendering. On the first surface change it builds the shared
 * services, registers them on the service locator, creates one screen per scene number and picks
 * the starting screen. Each frame is paced to at least 16 ms, then updates and draws the current
 * screen and tracks frames per second. If an update changed the platform's scene number, it then
 * swaps to the matching screen. That scene number, held by the platform object, is the shared
 * state that selects screens, and the same object is the lock for the one-time setup.
 */
package app.dungeon;

import android.opengl.GLSurfaceView;
import android.util.Base64;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONException;
import org.w3c.dom.Element;

import app.battle.BattleState;
import app.battle.BillingState;
import app.battle.Board;
import app.battle.Inventory;
import app.battle.Profile;
import app.battle.ShopLayout;
import app.context.AppGlobals;
import app.engine.PropertyLoader;
import app.engine.ResourceTable;
import app.engine.ServiceLocator;
import app.engine.TextureCache;
import app.game.sprites.Player2;
import app.stats.GameApi;
import render.text.AnimationRegistry;
import render.text.Canvas;
import render.text.FontRenderer;
import render.text.GlState;
import render.text.TextureLoader;
import app.assets.AssetSource;
import app.ui.MessageBox;
import app.util.RandomUtil;

public class SceneRenderer implements GLSurfaceView.Renderer {
   private final ServiceLocator game;
   private final float screenWidth;
   private final float screenHeight;
   private BaseScreen dungeonScene;
   private BaseScreen shopScene;
   private BaseScreen optionsScene;
   private BaseScreen helpScene;
   private BaseScreen titleScene;
   private BaseScreen mapScene;
   private BaseScreen inventoryScene;
   private BaseScreen onlineBattleScene;
   private BaseScreen onlineInventoryScene;
   private BaseScreen onlineShopScene;
   private BaseScreen lobbyScene;
   private BaseScreen highscoresScene;
   private BaseScreen onlineHelpScene;
   private BaseScreen creditsScene;
   /**
    * The screen that receives update, draw and reset calls. It is set once in initScene and
    * afterwards replaced only in onDrawFrame, after the platform scene number changes.
    */
   private BaseScreen currentScene;
   /**
    * Start time of the last rendered frame, used to pace the next one; it is not advanced while
    * setup is pending.
    */
   private long lastFrameTime;
   private long frameCount;
   /**
    * Start of the current one-second counting window.
    */
   private long fpsWindowStart;
   /**
    * Frame count from the last completed window, handed to the screen every frame. It therefore
    * lags by up to a second and is zero until the first window closes.
    */
   private long fps;
   /**
    * True until initScene succeeds in onSurfaceChanged. While true, onDrawFrame returns after
    * pacing without touching any screen field, since those are still null.
    */
   private boolean needsInit;
   private Canvas canvas;

   /**
    * Only stores the locator and the size; all setup that needs GL waits for onSurfaceChanged to
    * supply a context.
    */
   public SceneRenderer(ServiceLocator game, float width, float height) {
      this.game = game;
      this.screenWidth = width;
      this.screenHeight = height;
      this.needsInit = true;
   }

   /**
    * Builds services in dependency order: the texture loader needs the cache and GL state, the
    * resource table needs the loader, the property loader needs the animation cache and the table,
    * and the message box needs the loader and the font renderer. IOException and JSONException
    * from loading propagate to the caller, which wraps them.
    */
   private void initScene(GL10 gl) throws IOException, JSONException {
      GlState glState = new GlState((GL11)gl);
      this.game.setGlState(glState);
      TextureCache cache = new TextureCache(this.game.getAssets(), (GL11)gl);
      this.game.setTextureCache(cache);
      TextureLoader textureLoader = new TextureLoader(this.game.getAssets(), cache,
              glState, this.game.getAudio());
      this.game.setTextureLoader(textureLoader);
      this.canvas = new Canvas(1024, (GL11)gl);
      ResourceTable registry = new ResourceTable(textureLoader);
      this.game.setTextureRegistry(registry);
      AnimationRegistry animationCache = new AnimationRegistry();
      this.game.setAnimationCache(animationCache);
      PropertyLoader propertyLoader = new PropertyLoader(this.game.getFileReader(),
              animationCache, registry);
      this.game.setPropertyLoader(propertyLoader);
      FontRenderer fontRenderer = new FontRenderer(this.canvas);
      fontRenderer.load(glState, this.game.getAssets());
      this.game.setFontRenderer(fontRenderer);
      GameApi gameApi = new GameApi();
      this.game.setCamera(gameApi);
      MessageBox messageBox = new MessageBox(textureLoader, fontRenderer, this.game.getConfig());
      this.game.setMessageBox(messageBox);
      Board board = new Board(this.game.getSound());
      Inventory inventory = new Inventory(this.game);
      AssetSource assets = this.game.getAssets();
      // Inventory and player are restored from saved XML when it is present. A missing player
      // document falls back to default equipment, while a missing inventory document leaves the
      // inventory as constructed.
      Element inventoryRoot = assets.getInventoryXml();
      if (inventoryRoot != null) {
         inventory.load(inventoryRoot);
      }

      this.game.setInventory(inventory);
      Player2 player = new Player2(this.game);
      Element playerRoot = assets.getPlayerXml();
      if (playerRoot != null) {
         player.loadFromXml(playerRoot);
      } else {
         player.createDefaultEquipment();
      }

      this.game.setPlayer(player);
      BattleState battleState = new BattleState(board, this.game);
      this.game.setBattleState(battleState);
      ShopLayout shopLayout = new ShopLayout(this.game);
      this.game.setShopLayout(shopLayout);
      // Screens are constructed only after every service above is set on the locator, and they all
      // share the one canvas and the same screen size.
      this.dungeonScene = new DungeonScreen2(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.shopScene = new ShopScreen2(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.optionsScene = new OptionsScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.helpScene = new HelpScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.titleScene = new BattleScene(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.mapScene = new MapScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.inventoryScene = new InventoryScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.onlineBattleScene = new GameScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.onlineInventoryScene = new InventoryScreen2(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.onlineShopScene = new ShopScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.lobbyScene = new OnlineScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.highscoresScene = new HighscoresScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.onlineHelpScene = new HelpScreen2(this.game, this.canvas, this.screenWidth, this.screenHeight);
      this.creditsScene = new CreditsScreen(this.game, this.canvas, this.screenWidth, this.screenHeight);
      Profile profile = this.game.getConfig();
      // The first-run flag is cleared here, so only the very first launch starts on helpScene.
      if (profile.isFirstRun()) {
         this.currentScene = this.helpScene;
         // The scene numbers given to the platform match the cases in onDrawFrame: 6 selects
         // helpScene and 1 selects titleScene.
         this.game.getPlatform().setScene(6);
         profile.setFirstRun(false);
      } else {
         this.currentScene = this.titleScene;
         this.game.getPlatform().setScene(1);
      }

      this.currentScene.reset();
      // Clocks start from now; if fpsWindowStart stayed at zero, the first FPS window would close
      // on the very first frame.
      this.frameCount = 0L;
      this.fpsWindowStart = System.currentTimeMillis();
      this.lastFrameTime = System.currentTimeMillis();
      this.scheduleTimeout();
   }

   /**
    * Compares the session token with a constant decoded from Base64. Only when they differ and
    * getOnlineCount for that token returns exactly 1 does it start a background thread, which
    * after its delay sends an empty message -1 to AppGlobals.handler.
    */
   private void scheduleTimeout() {
      String expected = new String(Base64.decode("Y29tLnBhcmFsbGVscmVhbGl0aWVzLm1hdGNoM3dhcnJpb3Jz", 0));
      if (!this.game.getConfig().getSessionToken().equals(expected)) {
         GameApi camera = this.game.getCamera();
         int count = camera.getOnlineCount(this.game.getConfig().getSessionToken());
         if (count == 1) {
            Thread thread = new Thread() {
               @Override
               public void run() {
                  // Waits a random 8 to 30 seconds before posting the message
                  long delay = RandomUtil.nextInt(8, 30) * 1000;
                  try {
                     Thread.sleep(delay);
                  } catch (InterruptedException ignored) {
                  }

                  AppGlobals.handler.sendEmptyMessage(-1);
               }
            };
            thread.start();
         }
      }
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      // Caps the rate at about 62 frames per second. With 10 ms since the last frame it sleeps 6
      // ms; at 16 ms or more it does not sleep.
      long currentTime = System.currentTimeMillis();
      long elapsed = currentTime - this.lastFrameTime;
      long minFrame = 16L;
      if (elapsed < minFrame) {
         long sleepMs = minFrame - elapsed;

         try {
            Thread.sleep(sleepMs);
         } catch (InterruptedException ignored) {
         }
      }

      // Pacing runs before this check, so frames drawn while setup is still pending are throttled
      // too.
      if (this.needsInit) {
         return;
      }

      // Stamped after the sleep, so the next frame's elapsed time is measured from the moment this
      // frame starts its work.
      this.lastFrameTime = System.currentTimeMillis();
      BillingState billingState = this.game.getPlatform();
      // The scene number is captured before update, because update may change it to request
      // another screen.
      int sceneType = billingState.getScene();
      this.currentScene.update();
      this.currentScene.lastTime = this.fps;
      // If update changed the scene, draw is skipped for the outgoing screen, but drawFrame still
      // runs on it once.
      if (billingState.getScene() == sceneType) {
         this.currentScene.draw(gl);
      }

      this.currentScene.drawFrame(gl);
      ++this.frameCount;
      // For example, 58 frames counted when 1003 ms have passed set fps to 58 and restart the
      // window.
      if ((System.currentTimeMillis() - this.fpsWindowStart) >= 1000L) {
         this.fps = this.frameCount;
         this.frameCount = 0L;
         this.fpsWindowStart = System.currentTimeMillis();
      }

      // Switches to the screen for the new number and resets it. A number outside 1 to 14 keeps
      // the current screen but still resets it.
      if (billingState.getScene() != sceneType) {
         switch(billingState.getScene()) {
         case 1:
            this.currentScene = this.titleScene;
            break;
         case 2:
            this.currentScene = this.mapScene;
            break;
         case 3:
            this.currentScene = this.dungeonScene;
            break;
         case 4:
            this.currentScene = this.shopScene;
            break;
         case 5:
            this.currentScene = this.optionsScene;
            break;
         case 6:
            this.currentScene = this.helpScene;
            break;
         case 7:
            this.currentScene = this.inventoryScene;
            break;
         case 8:
            this.currentScene = this.onlineBattleScene;
            break;
         case 9:
            this.currentScene = this.onlineInventoryScene;
            break;
         case 10:
            this.currentScene = this.onlineShopScene;
            break;
         case 11:
            this.currentScene = this.lobbyScene;
            break;
         case 12:
            this.currentScene = this.highscoresScene;
            break;
         case 13:
            this.currentScene = this.onlineHelpScene;
            break;
         case 14:
            this.currentScene = this.creditsScene;
         }

         this.currentScene.reset();
      }

   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      // Maps the whole surface with an orthographic projection whose top edge is y = 0 and bottom
      // edge is y = height, so coordinates are pixels with y growing downward.
      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glOrthof(0.0F, (float)width, (float)height, 0.0F, 1.0F, -1.0F);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      // Setup runs once, under the platform object's lock; later surface changes only redo the
      // projection. Any setup failure is rethrown as a RuntimeException, and needsInit stays true.
      synchronized(this.game.getPlatform()) {
         if (this.needsInit) {
            try {
               this.initScene(gl);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }

            this.needsInit = false;
         }

      }
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig egl) {
      // Dark grey clear colour with zero alpha, plus depth testing with LEQUAL so a draw at equal
      // depth still passes.
      gl.glClearColor(0.1F, 0.1F, 0.1F, 0.0F);
      gl.glShadeModel(GL10.GL_SMOOTH);
      gl.glClearDepthf(1.0F);
      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
   }
}
