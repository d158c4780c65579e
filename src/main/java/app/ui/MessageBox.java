package app.ui;

import app.battle.Profile;
import game.collision.CollisionChecker;
import render.text.Canvas;
import render.text.FillRect;
import render.text.FontRenderer;
import render.text.Rect;
import render.text.TextureLoader;

/**
 * The modal box: a message with OK, a yes/no question with an id, or a progress message without
 * buttons that the code closes. While visible, the screen hands it the touch and draws it over the
 * dimmed frame. result is 1 for OK or yes and 0 otherwise.
 */
public class MessageBox {

	private static final int INFO = 0;
	private static final int QUESTION = 1;
	private static final int PROGRESS = 2;
	private static final int BOX_Y = 305;

	public boolean visible;
	public int result;
	public int id;
	private int kind;
	private String text;
	private int textSize;
	private final Rect textBounds = new Rect();
	private final FontRenderer font;
	private final Button okButton;
	private final Button yesButton;
	private final Button noButton;

	/**
	 * The buttons are the in-game OK and cancel images, centred below the text. The profile is
	 * not needed.
	 */
	public MessageBox(final TextureLoader textures, final FontRenderer font, final Profile profile) {
		this.font = font;
		okButton = new Button("gfx/game_screen/ok_button.png", textures);
		yesButton = new Button("gfx/game_screen/ok_button.png", textures);
		noButton = new Button("gfx/game_screen/cancel_button.png", textures);
		okButton.x = 240 - okButton.width / 2;
		yesButton.x = 120 - yesButton.width / 2;
		noButton.x = 360 - noButton.width / 2;
		okButton.y = yesButton.y = noButton.y = BOX_Y + 111;
		textBounds.x = 30;
		textBounds.y = BOX_Y;
		textBounds.width = 420;
		textBounds.height = 100;
	}

	/**
	 * Opens the box with the text wrapped at size 30, or at size 20 when that does not fit; the
	 * answer and id start at 0.
	 */
	private void open(final String message, final int kind, final int id) {
		String[] pages = font.wrapText(1, message, 30, textBounds);
		textSize = 30;
		if (pages.length != 1) {
			textSize = 20;
			pages = font.wrapText(1, message, 20, textBounds);
		}
		text = pages[0];
		this.kind = kind;
		this.id = id;
		result = 0;
		visible = true;
	}

	/**
	 * A message with an OK button.
	 */
	public void show(final String message) {
		open(message, INFO, 0);
	}

	public void display(final String message) {
		show(message);
	}

	public void showMessage(final String message) {
		show(message);
	}

	public void setMessage(final String message) {
		show(message);
	}

	/**
	 * A yes/no question; id tells the caller which question was answered.
	 */
	public void show(final String message, final int id) {
		open(message, QUESTION, id);
	}

	public void showQuestion(final String message, final int id) {
		show(message, id);
	}

	/**
	 * A message without buttons, for work in progress; the caller closes it through visible.
	 */
	public void open(final String message) {
		open(message, PROGRESS, 0);
	}

	public void showProgress(final String message) {
		open(message);
	}

	/**
	 * Back closes the box as no; OK and yes close it with result 1, no with result 0. A progress
	 * box ignores both.
	 */
	public void update(final Pointer pointer, final boolean back) {
		if (kind == PROGRESS) {
			return;
		}
		if (back || kind == QUESTION && CollisionChecker.collides(noButton, pointer)) {
			visible = false;
		} else if (CollisionChecker.collides(kind == INFO ? okButton : yesButton, pointer)) {
			result = 1;
			visible = false;
		}
	}

	public void handle(final Pointer pointer, final boolean back) {
		update(pointer, back);
	}

	public void handleTouch(final Pointer pointer, final boolean back) {
		update(pointer, back);
	}

	/**
	 * The id of the question last shown, 0 after a message.
	 */
	public int getQuestionId() {
		return id;
	}

	public int getChoice() {
		return id;
	}

	/**
	 * Draws the panel and buttons and queues the text; the caller flushes the text afterwards.
	 */
	public void draw(final Canvas canvas) {
		FillRect.fill(20, BOX_Y, 440, 191, 0f, 0f, 0f, 0.75f, canvas);
		font.enqueue(1, 1, text, textSize, textBounds, 1, 1, 0f, null);
		if (kind == INFO) {
			canvas.draw(okButton.image, okButton.x, okButton.y);
		} else if (kind == QUESTION) {
			canvas.draw(yesButton.image, yesButton.x, yesButton.y);
			canvas.draw(noButton.image, noButton.x, noButton.y);
		}
	}

}
