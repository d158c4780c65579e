/*
 * Holds four ints in a public array, all zero when created.
 */
package app.battle;

public class IntQuad {

    public int[] values;

    public IntQuad() {
        this.values = new int[4];
    }
}
