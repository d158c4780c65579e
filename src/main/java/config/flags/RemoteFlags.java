/*
 * Holds flag values in a map and answers boolean lookups. getFlag fills in the defaults before
 * each read, so the stored assetOnlyUpdates entry is false.
 */
package config.flags;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RemoteFlags {

    private final Map values = new HashMap();
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public final synchronized boolean getFlag(String key) {
	if (!initialized.get()) {
	    initDefaults();
	}

	// Reads the assetOnlyUpdates entry; an absent or non-Boolean value gives false.
	Object flagValue = values.get("assetOnlyUpdates");
	if(flagValue instanceof Boolean)
		return ((Boolean) flagValue).booleanValue();
	return false;
    }

    private synchronized void initDefaults() {
	values.put("assetOnlyUpdates", Boolean.FALSE);
    }
}
