/*
 * Maps resource names to integer ids and ids back to GlyphQuads.
 */
package app.engine;

import render.text.GlyphQuad;

public interface ResourceIndex {
	public int indexOf(String str);
	
	public GlyphQuad getResource(int id);
}
