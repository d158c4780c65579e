package com.lorlezo.match3warriors;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import app.dungeon.SceneRenderer;
import app.engine.ServiceLocator;
import app.input.Settings;

/**
 * The game's surface: it runs SceneRenderer in the 480x800 space the screens draw in, scaled to
 * the display, and hands touches to the game's input in that space.
 */
public class GameView extends GLSurfaceView {

	private final Settings input = new Settings();
	private ServiceLocator engine;
	private SceneRenderer renderer;
	private float scaleX = 1;
	private float scaleY = 1;

	public GameView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEngine(final ServiceLocator engine) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		scaleX = metrics.widthPixels / 480f;
		scaleY = metrics.heightPixels / 800f;
		this.engine = engine;
		engine.setSettings(input);
		renderer = new SceneRenderer(engine, scaleX, scaleY);
		// The renderer loads its textures once, so the context must outlive a pause.
		setPreserveEGLContextOnPause(true);
		setRenderer(renderer);
	}

	public ServiceLocator getEngine() {
		return engine;
	}

	public SceneRenderer getRenderer() {
		return renderer;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		input.onTouch(event.getActionMasked(), (int) (event.getX() / scaleX), (int) (event.getY() / scaleY));
		return true;
	}
}
