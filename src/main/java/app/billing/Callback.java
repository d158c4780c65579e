/*
 * Declares a one-method callback, onReady, which takes no arguments and returns nothing.
 */
package app.billing;

public interface Callback {
    void onReady();
}
