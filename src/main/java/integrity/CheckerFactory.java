/*
 * Builds a new RuntimeChecker on each create call. Each one gets the context, the process Runtime
 * and an InstallerInfo, plus one shared static reference.
 */
package integrity;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

@Deprecated
public final class CheckerFactory {

    /**
     * Starts as null in the static block and is passed to every checker this factory creates.
     */
    private static final AtomicReference instanceRef;

    @Deprecated
    public static Checker create(Context context) {
        return new RuntimeChecker(context, Runtime.getRuntime(), new InstallerInfo(context, context.getPackageManager()), CheckerFactory.instanceRef);
    }

    static {
        instanceRef = new AtomicReference(null);
    }
}
