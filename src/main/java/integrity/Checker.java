/*
 * Declares a deprecated contract with a single boolean check method.
 */
package integrity;

@Deprecated
public interface Checker {

    @Deprecated
    boolean check();
}
