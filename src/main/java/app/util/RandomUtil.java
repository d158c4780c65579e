package app.util;

import java.util.Random;

/**
 * Shared random numbers for the game and its helper threads.
 */
public final class RandomUtil {

	private static final Random random = new Random();

	private RandomUtil() {
	}

	/**
	 * Returns a value from 0 to bound - 1.
	 */
	public static int nextInt(final int bound) {
		return random.nextInt(bound);
	}

	/**
	 * Returns a value from min to max, both included.
	 */
	public static int nextInt(final int min, final int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static int randomInt(final int min, final int max) {
		return nextInt(min, max);
	}
}
