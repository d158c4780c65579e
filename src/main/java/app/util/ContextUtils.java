package app.util;

import android.content.Context;

public final class ContextUtils {

	/**
	 * The application context when there is one, so a long-lived holder does not keep an activity.
	 */
	public static Context resolveContext(final Context context) {
		Context application = context.getApplicationContext();
		return application != null ? application : context;
	}
}
