/*
 * Holds a Context and a Handler in static fields that any code in the process can read or assign.
 */
package app.context;

import android.content.Context;
import android.os.Handler;

public class AppGlobals {

    public static Context context;

    public static Handler handler;
}
