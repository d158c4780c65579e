/*
 * Checks CollisionUtil.overlaps on cases just inside and just outside the point where its result
 * flips.
 */
package game.collision;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionUtilTest {

	@Test
	public void edgesAreInclusive() {
		assertTrue(CollisionUtil.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
		// False where one start equals the other's start plus size: 0 + 10 = 10 here, 5 + 5 = 10
		// below.
		assertFalse(CollisionUtil.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(CollisionUtil.overlaps(0, 0, 10, 10, 0, 10, 5, 5));
		assertTrue(CollisionUtil.overlaps(10, 10, 10, 10, 6, 6, 5, 5));
		assertFalse(CollisionUtil.overlaps(10, 10, 10, 10, 5, 5, 5, 5));
	}
}
