/*
 * Implements ResourceIndex as an append-only list: indexOf searches names linearly and, on a miss,
 * loads the resource and appends it, so an id is its list position and stays valid.
 */
package app.engine;

import java.util.ArrayList;
import java.util.List;

import render.text.GlyphQuad;
import render.text.TextureLoader;

public class ResourceTable implements ResourceIndex {
	
	private final TextureLoader loader;
	private final List<ResourceEntry> entries;
	
	public ResourceTable(TextureLoader loader) {
		this.loader = loader;
		this.entries = new ArrayList<ResourceEntry>();
	}
	
	@Override
	public int indexOf(String name) {
		for(int i = 0; i < entries.size(); i++)
			if(entries.get(i).name.equals(name))
				return i;
		
		GlyphQuad resource = loader.load(name, true);
		ResourceEntry entry = new ResourceEntry(name, resource);
		
		int index = entries.size();
		entries.add(entry);
		
		return index;
	}

	@Override
	public GlyphQuad getResource(int id) {
		// An id never returned by indexOf throws IndexOutOfBoundsException from the list.
		return entries.get(id).resource;
	}
}
