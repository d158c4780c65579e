/*
 * Holds one shop entry: its product, label, price text, priority and grid position. Ordering puts
 * null products last, then sorts by product kind, then by value.
 */
package app.battle;

import app.game.sprites.Entity;

public class CatalogItem implements Comparable<CatalogItem> {
	public int gridX;
	public int gridY;
	public Entity product;
	public String label;
	public int priority;
	public String price;
	
	@Override
	public int compareTo(final CatalogItem other) {
		if (product == null) {
			return other.product == null ? 0 : 1;
		}
		if (other.product == null) {
			return -1;
		}
		if (product.kind == other.product.kind) {
			return product.value - other.product.value;
		}
		return product.kind - other.product.kind;
	}
	
}
