/*
 * Pairs a resource name with its loaded GlyphQuad for lookup by name.
 */
package app.engine;

import render.text.GlyphQuad;

public class ResourceEntry {
	
	public String name;
	public GlyphQuad resource;
	
	public ResourceEntry(String name, GlyphQuad resource) {
		this.name = name;
		this.resource = resource;
	}

}
