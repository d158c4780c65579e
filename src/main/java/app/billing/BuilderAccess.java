package app.billing;

/**
 * Access tag for Purchase2.Builder's constructor; only null is passed.
 */
final class BuilderAccess {
	private BuilderAccess() {
	}
}
