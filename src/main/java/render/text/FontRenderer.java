/*
 * Draws text through a deferred queue. draw, drawText and enqueue only store a TextCommand. flush
 * later splits each command into lines, aligns them in its bounds, picks the glyph map for the
 * font id and size, and draws glyph by glyph through one shared GlyphQuad. load fills the maps
 * from a JSON glyph table and the atlas images it names, and wrapText and measureWidth read the
 * same maps to size text before drawing.
 */
package render.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.assets.AssetSource;

/**
 * Queues text and draws it from glyph maps chosen by font size. Size 40 and size 20 have their own
 * maps; every other size shares the default map. load must run before drawing, wrapping or
 * measuring.
 */
public class FontRenderer {
	
	private GlyphQuad quad;
	private final Canvas graphics;
	private int queueSize;
	private int maxQueue;
	private Map<Integer, Glyph>[] glyphs20;
	private Map<Integer, Glyph>[] glyphs;
	private Map<Integer, Glyph>[] glyphs40;
	private Map<Integer, Glyph>[] fallbackGlyphs;
	private final TextCommand[] queue;
	/**
	 * This field is static, so every renderer shares one progress value; load writes it as a
	 * fraction from 0 to 1.
	 */
	private static double loadProgress;
	private final int outlineSize = 5;
	private final int shadowSize = 3;
	
	public FontRenderer(final Canvas graphics) {
		this.graphics = graphics;
		queue = new TextCommand[60];
	}
	
	private void drawGlyphs(final int fontId, final int colorIndex, final String s, final int fontSize, final int x, final int y, final float alpha) {
		Map<Integer, Glyph> glyphs;
		switch (fontSize) {
		case 40:
			glyphs = glyphs40[fontId];
			break;
		case 20:
			glyphs = glyphs20[fontId];
			break;
		default:
			glyphs = this.glyphs[fontId];
			break;
		}
		// These starting values matter for codes 2 and 5, which change only blue: code 2 gives red
		// 204, green 82, blue 82, and code 5 gives 204, 82, 204. Code 1 and unlisted codes give
		// white.
		float blue = 255f;
		float green = 82f;
		float red = 204f;
		switch (colorIndex) {
		case 0:
			blue = 0;
			green = 0;
			red = 0;
			break;
		case 1:
		default:
			blue = 255f;
			green = 255f;
			red = 255f;
			break;
		case 2:
			blue = 82f;
			break;
		case 3:
			blue = 82f;
			green = 204f;
			red = 82f;
			break;
		case 4:
			blue = 204f;
			green = 82f;
			red = 82f;
			break;
		case 5:
			blue = 204f;
			break;
		case 6:
			blue = 82f;
			green = 204f;
			red = 204f;
			break;
		}
		int xp = x;
		for (int i = 0; i < s.length(); i++) {
			final Glyph glyph = glyphs.get((int) s.charAt(i));
			if (glyph == null) {
				continue;
			}
			quad.setGlyph(glyph);
			graphics.setColor(red, green, blue, 1f);
			graphics.drawQuad(quad, xp + glyph.offsetX, y + glyph.offsetY);
			xp += glyph.advanceX + shadowSize;
		}
	}

	public static synchronized void setLoadProgress(final double progress) {
		FontRenderer.loadProgress = progress;
	}
	
	public void enqueue(final int fontId, final int fontColor, final String text, final int fontSize, final Rect rect,
			final int vAlign, final int hAlign, final float alpha, final Rect clipBounds) {
		// When all 60 slots are full, the command is dropped without notice until the next flush
		// empties the queue.
		if (queueSize >= queue.length) {
			return;
		}
		queue[queueSize++] = new TextCommand(fontId, fontColor, text, fontSize, rect, vAlign, hAlign, alpha, clipBounds);
		if (queueSize > maxQueue) {
			maxQueue = queueSize;
		}
	}
	
	public void drawText(final int fontId, final int fontColor, final String text, final int fontSize, final Rect rect,
			final int vAlign, final int hAlign, final float alpha, final Rect clipBounds) {
		enqueue(fontId, fontColor, text, fontSize, rect, vAlign, hAlign, alpha, clipBounds);
	}

	public void draw(final int fontId, final int fontColor, final String text, final int fontSize, final Rect rect,
			final int vAlign, final int hAlign, final float alpha, final Rect clipBounds) {
		enqueue(fontId, fontColor, text, fontSize, rect, vAlign, hAlign, alpha, clipBounds);
	}

	/**
	 * Returns pages split on '|', with lines inside a page joined by '\n'. A '|' or '\n' already
	 * in the input stays in place, forcing a page or line break there, and neither counts toward
	 * width. A null input gives one empty page.
	 */
	public String[] wrapText(final int fontId, final String input, final int maxFontSize, final Rect bounds) {
		if (input == null) {
			return new String[]{""};
		}
		Map<Integer, Glyph> glyphs;
		switch (maxFontSize) {
		case 40:
			glyphs = glyphs40[fontId];
			break;
		case 20:
			glyphs = glyphs20[fontId];
			break;
		default:
			glyphs = this.glyphs[fontId];
			break;
		}
		final int maxX = bounds.width;
		int curX = 0;
		final StringBuilder sb = new StringBuilder();
		final String[] toks = input.split(" ");
		int yy = 0;
		// The chosen map must hold a space glyph (code 32); its advance plus the shadow gap is the
		// width added after each word.
		final int space = glyphs.get(32).advanceX + shadowSize;
		for (int i = 0; i < toks.length; i++) {
			final String s = toks[i];
			boolean newLine = false;
			int sx = 0;
			int nl = 0;
			for (int j = 0; j < s.length(); j++) {
				final char ch = s.charAt(j);
				if (ch == '|') {
					newLine = true;
					continue;
				}
				if (ch == '\n') {
					nl++;
					continue;
				}
				final Glyph g = glyphs.get((int) ch);
				if (g == null) {
					continue;
				}
				sx += g.advanceX + shadowSize;
			}
			// break the line (or start a new page) before a word that does not fit
			if (curX + sx >= maxX - 10 && !s.startsWith("[image]") && curX > 0) {
				// A word breaks once it would reach within 10 pixels of the right edge: with width
				// 200 and curX 150, a 45-wide word gives 195 >= 190. Words at line start and
				// [image] tokens never break. If another line would overflow the height, a '|'
				// starts a new page.
				yy += maxFontSize;
				if (yy + maxFontSize > bounds.height) {
					sb.append("|");
					yy = 0;
				} else {
					sb.append("\n");
				}
				curX = 0;
			}
			sb.append(s);
			if (!newLine) {
				// Each '\n' in the token advances one line, and an overflow inserts a page break
				// and stops counting. No space is appended after such a token.
				if (nl > 0) {
					for (int x = 0; x < nl; x++) {
						yy += maxFontSize;
						if (yy + maxFontSize > bounds.height) {
							sb.append("|");
							newLine = true;
							break;
						}
						curX = 0;
					}
				} else {
					sb.append(" ");
					curX += sx + space;
				}
			}
			if (newLine) {
				yy = curX = 0;
			}
		}
		// split drops trailing empty strings, so a final '|' adds no empty page.
		return sb.toString().split("\\|");
	}
	
	public void flush() {
		int maxX = 0;
		for (int i = 0; i < queueSize; i++) {
			if (queue[i] == null || queue[i].text == null) {
				continue;
			}
			final Rect clip = queue[i].clip;
			if (clip != null) {
				graphics.setClip(clip.x, clip.y, clip.width, clip.height);
			}
			final int size = queue[i].fontSize;
			final String[] lines = queue[i].text.split("\n");
			int totalHeight = lines.length * size;
			Map<Integer, Glyph> glyphs;
			switch (size) {
			case 40:
				glyphs = glyphs40[queue[i].fontId];
				break;
			case 20:
				glyphs = glyphs20[queue[i].fontId];
				break;
			default:
				glyphs = this.glyphs[queue[i].fontId];
				break;
			}
			int yy = queue[i].bounds.y;
			// vAlign 0 pins text to the top with a 5-pixel inset, 1 centres it, and other values
			// pin it to the bottom. Nonzero alpha packs lines at 0.75 of the size: two 40-pixel
			// lines in a box at y 100 with height 200 measure 60 and start at 170.
			if (queue[i].vAlign == 0) {
				yy += 5;
			} else if (queue[i].vAlign == 1) {
				if (queue[i].alpha != 0) {
					totalHeight *= 0.75;
				}
				yy = queue[i].bounds.y + (queue[i].bounds.height - totalHeight) / 2;
			} else {
				yy = queue[i].bounds.y + queue[i].bounds.height - totalHeight - 5;
			}
			for (final String s:lines) {
				int sx = 0;
				// The shadow gap is added after every character except the last, so alignment uses
				// the width without a trailing gap.
				for (int j = 0; j < s.length(); j++) {
					final Glyph g = glyphs.get((int) s.charAt(j));
					if (g == null) {
						continue;
					}
					sx += g.advanceX;
					if (j + 1 != s.length()) {
						sx += shadowSize;
					}
					if (sx > maxX) {
						maxX = sx;
					}
				}
				int xx = 0;
				// hAlign 0 is left with a 5-pixel inset, 2 is right with the same inset, and other
				// values centre the line.
				if (queue[i].hAlign == 0) {
					xx = queue[i].bounds.x + 5;
				} else if (queue[i].hAlign == 2) {
					xx = queue[i].bounds.x + queue[i].bounds.width - sx - 5;
				} else {
					xx = queue[i].bounds.x + (queue[i].bounds.width - sx) / 2;
				}
				drawGlyphs(queue[i].fontId, queue[i].colorIndex, s, size, xx, yy, queue[i].alpha);
				// The line step follows the same 0.75 rule, truncated to int by the compound
				// assignment; size 40 with nonzero alpha steps 30.
				yy += queue[i].alpha != 0 ? size * 0.75 : size;
			}
			queue[i] = null;
			if (clip != null) {
				graphics.resetClip();
			}
		}
		queueSize = 0;
	}
	
	public int measureWidth(final int fontId, final String s, final int fontSize) {
		Map<Integer, Glyph> glyphs;
		switch (fontSize) {
		case 40:
			glyphs = glyphs40[fontId];
			break;
		case 20:
			glyphs = glyphs20[fontId];
			break;
		default:
			glyphs = this.glyphs[fontId];
			break;
		}
		int sx = 0;
		for (int i = 0; i < s.length(); i++) {
			final Glyph g = glyphs.get((int) s.charAt(i));
			if (g == null) {
				continue;
			}
			sx += g.advanceX + shadowSize;
		}
		// Unlike the per-line width in flush, this counts the gap after the last glyph and adds
		// twice the outline: two glyphs of advance 10 give (10 + 3) * 2 + 10 = 36.
		sx += outlineSize * 2;
		return sx;
	}

	public void load(final TextureLoader2 textureLoader, final AssetSource assets) throws IOException, JSONException {
		// Each size keeps five maps indexed by font id, so the font ids in the table and in every
		// call must be 0 to 4.
		glyphs20 = new HashMap[5];
		glyphs = new HashMap[5];
		glyphs40 = new HashMap[5];
		fallbackGlyphs = new HashMap[5];
		for (int j = 0; j < 5; j++) {
			glyphs20[j] = new HashMap<>();
			glyphs[j] = new HashMap<>();
			glyphs40[j] = new HashMap<>();
			fallbackGlyphs[j] = new HashMap<>();
		}
		quad = new GlyphQuad();
		// The coordinates file is read whole into memory, decoded with the platform default
		// charset and parsed as JSON.
		final InputStream is = assets.getAssetManager().open("gfx/font_atlas_coords.xml");
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(512 * 1024);
		final byte[] chunk = new byte[1024];
		int len = -1;
		while ((len = is.read(chunk, 0, chunk.length)) != -1) {
			baos.write(chunk, 0, len);
		}
		is.close();
		final byte[] xmlData = baos.toByteArray();
		final JSONObject jsonObject = new JSONObject(new String(xmlData));
		final JSONArray textureNodes = jsonObject.getJSONArray("texture");
		final Map<Integer, Integer> textureIds = new HashMap<>();
		for (int i = 0; i < textureNodes.length(); i++) {
			final JSONObject tex = (JSONObject) textureNodes.get(i);
			final int id = tex.getInt("id");
			final int atlasId = tex.getInt("atlasID");
			final int character = tex.getInt("character");
			final int size = tex.getInt("size");
			final int x = tex.getInt("x");
			final int y = tex.getInt("y");
			final int width = tex.getInt("w");
			final int height = tex.getInt("h");
			final int offsetX = tex.getInt("offsetX");
			final int offsetY = tex.getInt("offsetY");
			final int advanceX = tex.getInt("advanceX");
			final float coordX1 = (float) tex.getDouble("coordX1");
			final float coordY1 = (float) tex.getDouble("coordY1");
			final float coordX2 = (float) tex.getDouble("coordX2");
			final float coordY2 = (float) tex.getDouble("coordY2");
			final Glyph glyph = new Glyph();
			glyph.atlasX = x;
			glyph.atlasY = y;
			glyph.width = width;
			glyph.height = height;
			glyph.offsetX = offsetX;
			glyph.offsetY = offsetY;
			glyph.advanceX = advanceX;
			glyph.coordX1 = coordX1;
			glyph.coordY1 = coordY1;
			glyph.coordX2 = coordX2;
			glyph.coordY2 = coordY2;
			// Each atlas image is loaded once and its texture id is cached by atlas id, so later
			// glyphs on that atlas reuse it.
			if (textureIds.containsKey(atlasId)) {
				glyph.textureId = textureIds.get(atlasId);
			} else {
				final InputStream is2 = assets.getAssetManager().open("gfx/font_atlas_" + atlasId + ".png");
				final int textureId = textureLoader.loadTexture(is2, false);
				textureIds.put(atlasId, textureId);
				glyph.textureId = textureId;
			}
			// Size 40 and size 20 each pick their own map, and any other size goes to the default
			// map. A later entry with the same font, size and character replaces the earlier one.
			switch (size) {
			case 40:
				glyphs40[id].put(character, glyph);
				break;
			case 20:
				glyphs20[id].put(character, glyph);
				break;
			default:
				glyphs[id].put(character, glyph);
				break;
			}
			// Progress is published after each entry as a fraction, then set to 1 once all entries
			// are read.
			setLoadProgress((double) i / textureNodes.length());
		}
		setLoadProgress(1);
	}

	public int identity(final int index, final int value) {
		return value;
	}

}
