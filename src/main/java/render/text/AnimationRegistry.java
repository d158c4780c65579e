/*
 * Maps animation names to lists of atlas frames. Registering a name again replaces its list, and
 * looking up an unregistered name returns null.
 */
package render.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationRegistry {
	
	private final Map<String, List<AtlasFrame>> animations;

	public AnimationRegistry() {
		animations = new HashMap<>();
	}
	
	public void registerAnimation(final String name, final List<AtlasFrame> atlasFrames) {
		animations.put(name, atlasFrames);
	}
	
	public List<AtlasFrame> getAnimation(final String name) {
		return animations.get(name);
	}
	
}
