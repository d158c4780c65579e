package config.flags;

/**
 * Holds the one RemoteFlagsProvider, created when this class is first used.
 */
public final class RemoteFlagsProviderHolder {
	private static final RemoteFlagsProvider INSTANCE = new RemoteFlagsProvider();

	public static RemoteFlagsProvider getInstance() {
		return INSTANCE;
	}
}
