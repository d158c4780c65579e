/*
 * Loads a named animation set from text files into the animation registry and keeps its key-value
 * properties. A props file names a graphics list and an animation file. Each graphics entry
 * becomes a resource id through the ResourceIndex, and each animation block maps its local frame
 * numbers onto those ids. A name already in the registry is skipped.
 */
package app.engine;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.assets.AssetLoader;
import app.crash.CrashReportException;
import render.text.AnimationRegistry;
import render.text.AtlasFrame;
import render.text.GlyphQuad;

public class PropertyLoader {

	private final AssetLoader fileReader;
	private final ResourceIndex resourceIndex;
	private final Map<String, Map<String, String>> properties;
	private final AnimationRegistry animationCache;
	
	public PropertyLoader(AssetLoader fileReader, AnimationRegistry animationCache, ResourceIndex resourceIndex) {
		this.fileReader = fileReader;
		this.animationCache = animationCache;
		this.resourceIndex = resourceIndex;
		this.properties = new HashMap<String, Map<String, String>>();
	}
	
	public void loadAnimationSet(String name) throws ParseException, CrashReportException {
		if(animationCache.getAnimation(name) != null)
			return;
		
		Map<String, String> props = new HashMap<String, String>();
		
		String[] words = fileReader.readFile("data/props/" + name + ".dat").split("\n");
		
		String GFXFile = null;
		String AnimFile = null;
		
		for(String line : words) {
			// The first space-separated word is the key and the rest is rejoined with single
			// spaces, so "GFX_FILE data/a b.txt" gives key GFX_FILE and value "data/a b.txt".
			String lineWords[] = line.split(" ");
			String key = lineWords[0];
			StringBuilder sb = new StringBuilder();
			
			for(int i = 1; i < lineWords.length; i++) {
				if(i != 1)
					sb.append(" ");
				
				sb.append(lineWords[i]);
			}

			String word = sb.toString();

			if(key.startsWith("GFX_FILE"))
				GFXFile = word;
			else if(key.startsWith("ANIM_FILE"))
				AnimFile = word;
			
			String previous = props.put(key, word);
			
			if(previous != null)
				throw new RuntimeException("Property " + key + " already exists for " + name);
		}
		// Properties are stored before the graphics and animation files are read, so they stay
		// even if a later step throws.
		this.properties.put(name, props);
		
		String[] GFXFiles = fileReader.readFile(GFXFile).split("\n");
		int GFXLength = GFXFiles.length;
		int[] gfxPtrs = new int[GFXLength];
		
		int idx = 0;
		for(String gfx : GFXFiles) {
			// gfxPtrs maps a line number in the graphics list to the registry-wide id, so frame
			// index 0 refers to the first listed file.
			gfxPtrs[idx] = resourceIndex.indexOf(gfx);
			idx++;
		}
		
		List<AtlasFrame> frames = new ArrayList<AtlasFrame>();
		
		String[] animFiles = fileReader.readFile(AnimFile).split("\n");
		String animName = null;
		int[] frameIdxs = null, frameTimes = null, frameXOffsets = null, frameYOffsets = null;
		int numFrames = -1, counter = 0;
		
		// Animation lines form blocks: NAME sets the name, FRAMES n allocates arrays for n frames,
		// and each other line is "index time" or "index time x y"; offsets are read only when
		// exactly four fields are present, else they are zero.
		for(String line : animFiles) {
			if(line.startsWith("NAME")) {
				animName = line.split(" ")[1];
			}else if(line.startsWith("FRAMES")) {
				try {
					numFrames = Integer.parseInt(line.split(" ")[1]);
				}catch(NumberFormatException e) {
					throw new ParseException("Could not parse frame count for: " + AnimFile, 0);
				}
				
				frameIdxs = new int[numFrames];
				frameTimes = new int[numFrames];
				frameXOffsets = new int[numFrames];
				frameYOffsets = new int[numFrames];
			}else {
				String[] s = line.split(" ");
				try {
					frameIdxs[counter] = Integer.parseInt(s[0]);
					frameTimes[counter] = Integer.parseInt(s[1]);
					
					if(s.length == 4) {
						frameXOffsets[counter] = Integer.parseInt(s[2]);
						frameYOffsets[counter] = Integer.parseInt(s[3]);
					}else {
						frameXOffsets[counter] = 0;
						frameYOffsets[counter] = 0;
					}
				} catch (NumberFormatException e) {
					throw new ParseException("Could not parse frame info for: " + s, 0);
				}
				counter++;
			}
			
			// When the block's frame count is reached the animation is built and counter and
			// numFrames reset, so FRAMES 2 followed by "0 100" and "1 100 4 -2" yields one
			// two-frame animation and the next block starts fresh.
			if(counter == numFrames) {
				int[] frameIds = new int[frameIdxs.length];
				
				for(int i = 0; i < frameIds.length; i++) {
					if(frameIdxs[i] >= gfxPtrs.length) {
						System.out.println(frameIdxs[i] + " is invalid");
					}
					
					frameIds[i] = gfxPtrs[frameIdxs[i]];
				}
				
				GlyphQuad tex = resourceIndex.getResource(frameIds[0]);
				if(tex == null)
					System.out.println(frameIds[0] + " could not be found");
				
				AtlasFrame atlasFrame = new AtlasFrame(animName, frameIds, frameTimes, frameXOffsets, frameYOffsets);
				
				// The animation takes the first frame's width and height.
				atlasFrame.width = tex.width;
				atlasFrame.height = tex.height;

				frames.add(atlasFrame);
				counter = 0;
				numFrames = -1;
			}
		}
		
		animationCache.registerAnimation(name, frames);
	}

	public Map<String, String> getProperties(String str) {
		return properties.get(str);
	}
}
