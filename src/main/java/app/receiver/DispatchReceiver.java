package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The system receiver a BroadcastDispatcher registers; it hands every broadcast to the dispatcher.
 */
final class DispatchReceiver extends BroadcastReceiver {
	private final BroadcastDispatcher dispatcher;

	/**
	 * The second argument is an access tag and is always null.
	 */
	DispatchReceiver(final BroadcastDispatcher dispatcher, final Void unused) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		dispatcher.onReceive(context, intent);
	}
}
