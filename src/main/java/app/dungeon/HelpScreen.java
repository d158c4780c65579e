/*
 * Shows a paged, illustrated tutorial of the dungeon game. The constructor translates and wraps
 * every help sentence once and loads the screenshots and tile textures, and draw picks what to
 * paint from step. update drives the flow: while the scene overlay's tween runs it only advances
 * the tween through handleTap, and once the tween has settled each touch release moves to the next
 * page. The inherited tickCount holds the phase: 0 while the overlay appears after reset, 1 once
 * it has settled, and 2 after back or the last page starts hiding it. handleTap switches to scene
 * 1 when the hiding tween ends.
 */
package app.dungeon;

import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.ui.Pointer;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Tween;

public class HelpScreen extends BaseScreen {
  /**
   * The 36 sentences are addressed by index from draw through textLines, so inserting or
   * reordering entries shifts the text shown on every later page.
   */
  private static final String[] helpStrings = {
      "THE OBJECTIVE OF THE GAME IS TO DEFEAT THE MONSTERS ON EACH DUNGEON FLOOR TO REACH THE " +
          "50TH LEVEL.",
      "TO DO THIS, YOU NEED TO MATCH TILES OF 3 OR MORE TO ATTACK AND DEFEND.",
      "(TAP TO CONTINUE)",
      "WHEN THE RED ARROW APPEARS ON THE SCREEN, TAP THE PLAY AREA TO MOVE TO THE NEXT " +
          "ENCOUNTER.",
      "EVERY ENCOUNTER WILL EITHER BE A MONSTER OR A TREASURE CHEST.",
      "TREASURE CHESTS AUTOMATICALLY OPEN WHEN YOU ENCOUNTER THEM AND TAPPING ON THE PLAY " +
          "AREA WILL COLLECT THE CONTENTS.",
      "UPON ENCOUNTERING A MONSTER, YOU MUST MATCH SWORD TILES OR SHIELD TILES TO ATTACK AND " +
          "DEFEND.",
      "TO MATCH TILES, SIMPLY SWAP 2 TILES AROUND ON THE BOARD BY SWIPING WITH YOUR FINGER.",
      "MATCHING 3 SWORD TILES WILL ADD AN ATTACK POINT.",
      "MATCHING 3 SHIELD TILES WILL ADD A DEFEND POINT.",
      "MATCHING 3 MONEY TILES WILL EARN YOU SOME MONEY.",
      "THE BLANK TILES PERFORM NO ACTION AND CAN BE A WASTED MOVE.",
      "ONCE YOU HAVE PERFORMED 3 MOVES, THE FIGHT WILL THEN COMMENCE. YOUR CHARACTER WILL " +
          "ALWAYS ATTACK FIRST.",
      "YOUR CURRENT MOVE NUMBER IS DISPLAYED IN THIS ICON.",
      "THE VALUE NEXT TO YOUR SWORD INDICATES HOW MUCH DAMAGE YOU WILL DO TO THE MONSTER.",
      "LIKEWISE, THE VALUE NEXT TO YOUR SHIELD INDICATES HOW MUCH DAMAGE YOU WILL BLOCK.",
      "AFTER ATTACKING, THE MONSTER WILL TAKE ITS TURN. THE VALUE NEXT TO ITS SWORD INDICATES " +
          "HOW MUCH DAMAGE IT WILL DO TO YOU.",
      "PROVIDED YOU HAVE MORE SHIELD POINTS THAN THE MONSTER'S ATTACK POINTS, YOU WILL RECEIVE" +
          " NO DAMAGE.",
      "OTHERWISE YOU WILL RECEIVE DAMAGE EQUAL TO THE DIFFERENCE BETWEEN YOUR BLOCK AND ITS " +
          "ATTACK.",
      "AFTER THE MONSTER HAS FINISHED ATTACKING, THE MATCHING PHASE WILL START AGAIN.",
      "THE ENCOUNTER PHASE WILL ALTERNATE BETWEEN MATCHING AND FIGHTING UNTIL EITHER YOU OR THE " +
          "MONSTER'S HEALTH REACHES ZERO.",
      "PROVIDED YOU DEFEAT THE MONSTER, YOU CAN MOVE TO THE NEXT ENCOUNTER.",
      "DEFEATING ALL THE MONSTERS ON THE FLOOR WILL MARK THE FLOOR AS COMPLETE.",
      "UPON COMPLETING A FLOOR, YOU WILL KEEP ANY ITEMS AND MONEY YOU COLLECTED DURING THE " +
          "ATTEMPT.",
      "IF YOUR HEALTH IS REDUCED TO ZERO, YOU WILL BE DEFEATED AND MUST ATTEMPT THE FLOOR AGAIN " +
          "FROM THE START.",
      "YOU WILL ALSO LOSE ANY MONEY AND ITEMS YOU COLLECTED DURING THE ATTEMPT.",
      "BETWEEN FLOORS YOU CAN VISIT THE SHOP TO PURCHASE BETTER WEAPONS AND SHIELDS AS WELL AS " +
          "POTIONS.",
      "THE INVENTORY SCREEN ALLOWS YOU TO SELECT WHAT POTIONS, WEAPONS AND SHIELDS YOU WILL USE" +
          " DURING YOUR ADVENTURE.",
      "NOTE THAT YOU CAN ONLY TAKE 3 POTIONS WITH YOU PER FLOOR.",
      "SOME MONSTERS' ATTACKS WILL CAUSE STATUS EFFECTS TO EITHER YOUR CHARACTER OR MATCHING " +
          "BOARD.",
      "NULLED TILES CAN BE MATCHED AS NORMAL, BUT DO NO ACTION OTHERWISE.",
      "POISON TILES WILL HURT YOUR CHARACTER WHEN MATCHED.",
      "SLIMED TILES CANNOT BE MATCHED UNTIL THE SLIME WEARS OFF.",
      "IF YOU ARE SLOWED, YOU WILL HAVE 1 LESS MOVE IN THE NEXT TURN.",
      "YOU CAN ALSO PLAY AGAINST OTHERS ONLINE IN VERSUS MODE.",
      "SEE THE ONLINE HELP FOR MORE INFORMATION.", };

  /**
   * The nine screenshots are used across the pages, and every index from 0 to 8 is drawn by at
   * least one page.
   */
  private final GlyphQuad[] helpImages = new GlyphQuad[9];
  private final GlyphQuad goImage;
  /**
   * draw selects tiles by position: 0 attack, 1 block, 2 money, 3 nothing, 4 poison, 5 null, so
   * the load order below must match.
   */
  private final GlyphQuad[] tileImages;
  private final GlyphQuad slimeTile;
  private final GlyphQuad turnsIcon;
  private final GlyphQuad[] shopTabImages;
  /**
   * Holds the translated, wrapped text for the same index in helpStrings.
   */
  private final String[] textLines;
  /**
   * Current page index, from 0 to 14. Pages 0 to 13 have their own switch case in draw, and 14
   * falls to the default case.
   */
  private int step;
  private int scrollLimit;
  private int lineHeight;

  public HelpScreen(ServiceLocator serviceLocator, Canvas canvas, float sx,
      float sy) {
    super(serviceLocator, canvas, sx, sy, true);

    for (int i = 0; i < helpImages.length; i++) {
      // Index i loads file i + 1, so helpImages[0] is 1.png and helpImages[8] is 9.png.
      helpImages[i] = textures.load("gfx/help_screen/" + (i + 1) + ".png", true);
    }

    goImage = textures.load("gfx/dungeon/go.png", true);

    // Setup tile images
    tileImages = new GlyphQuad[6];
    tileImages[0] = textures.load("gfx/grid/attack_tile.png", true);
    tileImages[1] = textures.load("gfx/grid/block_tile.png", true);
    tileImages[2] = textures.load("gfx/grid/money_tile.png", true);
    tileImages[3] = textures.load("gfx/grid/nothing_tile.png", true);
    tileImages[4] = textures.load("gfx/grid/poison_tile.png", true);
    tileImages[5] = textures.load("gfx/grid/null_tile.png", true);

    slimeTile = textures.load("gfx/grid/slime_tile.png", true);

    turnsIcon = textures.load("gfx/game_screen/turns_icon.png", true);

    shopTabImages = new GlyphQuad[3];
    shopTabImages[0] = textures.load("gfx/shop_screen/weapons_tab.png", true);
    shopTabImages[1] = textures.load("gfx/shop_screen/shields_tab.png", true);
    shopTabImages[2] = textures.load("gfx/shop_screen/potions_tab.png", true);

    // Initialize the text
    textLines = new String[helpStrings.length];
    // textBounds is a shared object that is also passed to wrapText, so it is reset on each pass.
    // Every sentence is then wrapped against the same 460 by 800 box, and only element 0 of the
    // result is kept.
    for (int i = 0; i < helpStrings.length; i++) {
      textBounds.x = 0;
      textBounds.y = 0;
      textBounds.width = 460;
      textBounds.height = 800;
      final String text = audio.translate(helpStrings[i]);
      textLines[i] = textRenderer.wrapText(1, text, 20, textBounds)[0];
    }
  }

  /**
   * Steps the overlay tween one tick and, only on the tick where it completes, moves the phase
   * held in tickCount forward. update calls it every frame while the tween is unfinished.
   */
  private void handleTap() {
    final Tween sceneTween = sceneManager.getOverlay();
    sceneTween.advance();

    // Only continue once the tween has finished
    if (!sceneTween.isFinished()) {
      return;
    }

    // Phase 0 means the overlay has finished appearing after reset, so the screen becomes
    // interactive. Phase 2 means the hide started by back or the last page has finished, so the
    // scene is handed over. Phase 1 needs no action here.
    if ((tickCount == 0)) {
      tickCount = 1;
    } else if ((tickCount == 2)) {
      sceneManager.setScene(1);
    }
  }

  @Override
  public void update() {
    // Polled every frame, even during transitions, but the event is only acted on once the overlay
    // tween has finished.
    final TouchEvent touchEvent = game.getSettings().poll();
    final Pointer pointer = new Pointer(touchEvent.x, touchEvent.y,
        touchEvent.pressed);
    final Tween tween = sceneManager.getOverlay();

    // While the overlay is moving, touches and back presses are not examined, so a page cannot
    // advance mid-transition.
    if (!tween.isFinished()) {
      handleTap();
      return;
    }

    // Back leaves at once from any page. Setting tickCount to 2 before hiding makes handleTap
    // switch scenes when the hide completes.
    if (sceneManager.consumeBackPressed()) {
      tickCount = 2;
      sceneManager.hideOverlay();
    } else {
      // A page turn needs a release event whose coordinates are not -500. A press alone does
      // nothing, so one tap advances exactly one page.
      if ((pointer.pressed == false) && (pointer.x != -500) && (pointer.y != -500)) {
        step++;

        // On page 13 a tap gives step 14, which is the default page. Another tap gives 15, which
        // is clamped back to 14 so draw keeps showing that page while the overlay hides and
        // tickCount 2 awaits the scene switch.
        if (step > 14) {
          step = 14;
          tickCount = 2;
          sceneManager.hideOverlay();
        }
      }
    }
  }

  @Override
  public void draw(GL10 gl) {
    // Clear the screen
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

    // Reset the matrix
    gl.glLoadIdentity();

    // Scale to the screen size
    gl.glScalef(width, height, 0);

    // Draw the background image
    renderer.begin();
    renderer.setOffset(0, 0);

    // Tiles the background across the 480 by 800 layout used by all the boxes below. With a
    // 64-pixel-wide texture, x takes 0, 64 and so on up to 448, and the last column overhangs past
    // 480. The texture dimensions must be positive or these loops never end.
    for (int y = 0; y < 800; y += backgroundTexture.height) {
      for (int x = 0; x < 480; x += backgroundTexture.width) {
        renderer.draw(backgroundTexture, x, y);
      }
    }

    switch (step) {
    // Reached only for step 14, the final page, which shows the versus-mode and online-help
    // sentences around screenshot 9.
    default:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[34], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[8], 14, 123);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 500;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[35], 20, textBounds, 0,
          0, 0.0f, null);
      break;
    case 1:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[3], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[3], 14, 123);
      renderer.draw(goImage, 344, 194);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 380;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[4], 20, textBounds, 0,
          0, 0.0f, null);
      break;
    // The first page shows the objective, the matching rule and a prompt over the first two
    // screenshots. The same screenshot pair reappears on pages 3 and 12.
    case 0:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[0], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 160);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 90;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[1], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[1], 31, 428);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 380;
      textBounds.width = 450;
      textBounds.height = 800;
      // Unlike the body text, the prompt passes 1 as the sixth argument instead of 0.
      textRenderer.drawText(1, 1, textLines[2], 20, textBounds, 1,
          0, 0.0f, null);
      break;

    case 2:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[5], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[2], 14, 123);
      break;

    case 3:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[6], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);
      renderer.draw(helpImages[1], 31, 428);

      // Render the shaded rectangles
      FillRect.draw(39, 436, 50, 350, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(89, 536, 50, 250, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(139, 436, 300, 100, 0f, 0f, 0f, 0.60f,
          renderer);
      FillRect.draw(189, 536, 250, 100, 0f, 0f, 0f, 0.60f,
          renderer);
      FillRect.draw(139, 586, 50, 200, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(189, 636, 250, 150, 0f, 0f, 0f,
          0.60f, renderer);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 330;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[7], 20, textBounds, 0,
          0, 0.0f, null);
      break;

    case 4:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[8], 20, textBounds, 0,
          0, 0.0f, null);

      // The four tile types sit centred in a column at x 225, every 200 pixels, each 100 pixels
      // below the sentence about it.
      renderer.draw(tileImages[0], 225, 100);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 200;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[9], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(tileImages[1], 225, 300);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[10], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(tileImages[2], 225, 500);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 600;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[11], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(tileImages[3], 225, 700);
      break;

    case 5:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[12], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 350;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[13], 20, textBounds, 0,
          0, 0.0f, null);

      // Draw the move counter
      renderer.draw(turnsIcon, 191, 425);

      textBounds.x = 193;
      textBounds.y = 427;
      textBounds.width = 93;
      textBounds.height = 40;
      textRenderer.drawText(1, 1, "1/3", 30, textBounds, 2, 1,
          0.00f, null);
      break;

    case 6:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[14], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);

      // Render the shaded rectangles
      FillRect.draw(20, 129, 440, 55, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(20, 209, 440, 111, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(78, 184, 382, 25, 0f, 0f, 0f,
          0.60f, renderer);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[15], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 523);

      // Render the shaded rectangles
      FillRect.draw(20, 529, 440, 29, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(20, 583, 440, 137, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(78, 558, 382, 25, 0f, 0f, 0f,
          0.60f, renderer);
      break;

    case 7:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[16], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);

      // Render the shaded rectangles
      FillRect.draw(20, 129, 440, 29, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(20, 158, 379, 25, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(20, 183, 440, 137, 0f, 0f, 0f,
          0.60f, renderer);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[17], 20, textBounds, 0,
          0, 0.0f, null);

      textBounds.x = 5;
      textBounds.y = 550;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[18], 20, textBounds, 0,
          0, 0.0f, null);
      break;

    case 8:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[19], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);

      // Render the shaded rectangles
      FillRect.draw(20, 157, 440, 163, 0f, 0f, 0f,
          0.60f, renderer);
      FillRect.draw(91, 129, 308, 30, 0f, 0f, 0f,
          0.60f, renderer);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[20], 20, textBounds, 0,
          0, 0.0f, null);

      textBounds.x = 5;
      textBounds.y = 550;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[21], 20, textBounds, 0,
          0, 0.0f, null);
      break;

    case 9:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[22], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[0], 14, 123);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[23], 20, textBounds, 0,
          0, 0.0f, null);

      textBounds.x = 5;
      textBounds.y = 550;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[24], 20, textBounds, 0,
          0, 0.0f, null);

      textBounds.x = 5;
      textBounds.y = 700;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[25], 20, textBounds, 0,
          0, 0.0f, null);
      break;

    case 10:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[26], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[4], 14, 123);

      // The three shop tabs are drawn after this screenshot so they sit on top of it, 140 pixels
      // apart at x 30, 170 and 310.
      renderer.draw(helpImages[5], 30, 328);

      // Draw the shop tabs
      renderer.draw(shopTabImages[0], 30, 328);
      renderer.draw(shopTabImages[1], 170, 328);
      renderer.draw(shopTabImages[2], 310, 328);
      break;

    case 11:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[27], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(helpImages[6], 14, 123);

      renderer.draw(helpImages[7], 14, 328);

      // The four slot labels share one box, 99 by 30 at y 442. Only x changes between them, in
      // steps of 109, so the later labels deliberately rely on the y, width and height set here.
      textBounds.x = 29;
      textBounds.y = 442;
      textBounds.width = 99;
      textBounds.height = 30;
      textRenderer.drawText(1, 1, audio.translate("SWORD"), 20, textBounds,
          1, 1, 0.0f, null);

      textBounds.x = 138;
      textRenderer.drawText(1, 1, audio.translate("RING 1"), 20, textBounds,
          1, 1, 0.0f, null);

      textBounds.x = 247;
      textRenderer.drawText(1, 1, audio.translate("RING 2"), 20, textBounds,
          1, 1, 0.0f, null);

      textBounds.x = 356;
      textRenderer.drawText(1, 1, audio.translate("SHIELD"), 20, textBounds,
          1, 1, 0.0f, null);

      // The potion labels use a 28-pixel-high box at y 571. Their x positions are 47, 192 and 338,
      // so each label is only as wide as the box and does not use the 109-pixel step of the row
      // above.
      textBounds.x = 47;
      textBounds.y = 571;
      textBounds.width = 99;
      textBounds.height = 28;
      textRenderer.drawText(1, 1, audio.translate("POTION 1"), 20, textBounds,
          1, 1, 0.0f, null);

      textBounds.x = 192;
      textRenderer.drawText(1, 1, audio.translate("POTION 2"), 20, textBounds,
          1, 1, 0.0f, null);

      textBounds.x = 338;
      textRenderer.drawText(1, 1, audio.translate("POTION 3"), 20, textBounds,
          1, 1, 0.0f, null);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 650;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[28], 20, textBounds, 0,
          0, 0.0f, null);
      break;

    case 12:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[29], 20, textBounds, 0,
          0, 0.0f, null);

      // The screenshots are placed as on page 0, with the first at y 160 rather than the 123 used
      // by most pages.
      renderer.draw(helpImages[0], 14, 160);

      renderer.draw(helpImages[1], 31, 428);

      // Place poison tiles on the example board
      renderer.draw(tileImages[4], 39, 486);

      renderer.draw(tileImages[4], 239, 536);

      renderer.draw(tileImages[4], 289, 536);

      renderer.draw(tileImages[4], 339, 686);

      renderer.draw(tileImages[4], 139, 636);

      renderer.draw(tileImages[4], 89, 736);
      break;

    case 13:
      // Render the text
      textBounds.x = 5;
      textBounds.y = 0;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[30], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(tileImages[5], 225, 100);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 200;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[31], 20, textBounds, 0,
          0, 0.0f, null);

      renderer.draw(tileImages[4], 225, 300);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 400;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[32], 20, textBounds, 0,
          0, 0.0f, null);

      // Slime uses its own texture and not an entry of tileImages.
      renderer.draw(slimeTile, 225, 500);

      // Render the text
      textBounds.x = 5;
      textBounds.y = 600;
      textBounds.width = 450;
      textBounds.height = 800;
      textRenderer.drawText(1, 1, textLines[33], 20, textBounds, 0,
          0, 0.0f, null);

      // Draw the move counter
      renderer.draw(turnsIcon, 191, 700);

      textBounds.x = 193;
      textBounds.y = 702;
      textBounds.width = 93;
      textBounds.height = 40;
      // Reads 1/2 rather than the 1/3 of page 5, illustrating the one-fewer-move sentence drawn
      // above it.
      textRenderer.drawText(1, 1, "1/2", 30, textBounds, 2, 1,
          0.00f, null);
      break;
    }
  }

  @Override
  public void reset() {
    // Starts the overlay showing and sets phase 0, so update ignores input until handleTap sees
    // the tween finish and moves to phase 1. Resetting step makes every visit start from the first
    // page.
    sceneManager.showOverlay();
    tickCount = 0;
    lineHeight = textRenderer.identity(1, 30);
    scrollLimit = 800;
    step = 0;
  }
}
