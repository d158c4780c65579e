package app.billing;

/**
 * Access tag for Purchase2's constructor; only null is passed.
 */
final class PurchaseAccess {
	private PurchaseAccess() {
	}
}
