/*
 * get builds a new RemoteFlags on every call; create delegates to
 * RemoteFlagsProviderHolder.getInstance.
 */
package config.flags;

import common.Provider;

public final class RemoteFlagsProvider implements Provider {

    public static RemoteFlagsProvider create() {
	return RemoteFlagsProviderHolder.getInstance();
    }

    @Override
    public final Object get() {
	return new RemoteFlags();
    }
}
