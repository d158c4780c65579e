/*
 * Registers one receiver with the Android context while the dispatcher is enabled or has
 * listeners, and unregisters it once neither holds; dispatch hands data to each listener.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import app.util.BroadcastHost;
import app.util.ContextUtils;

public abstract class BroadcastDispatcher {
	public final BroadcastHost host;
	private final IntentFilter filter;
	private final Context context;
	protected final Set listeners = new HashSet();
	private DispatchReceiver receiver = null;
	private volatile boolean enabled = false;
	
	protected BroadcastDispatcher(BroadcastHost host, IntentFilter filter, Context context) {
		this.host = host;
		this.filter = filter;
		this.context = ContextUtils.resolveContext(context);
	}
	
	private final void updateRegistration() {
		// Registration happens only when no receiver is held and removal only when one is, so
		// repeated setEnabled calls never register twice.
		if( (enabled || !listeners.isEmpty()) && receiver == null ) {
			receiver = new DispatchReceiver(this, null);
			context.registerReceiver(receiver, filter);
		}
		
		if(!enabled && listeners.isEmpty() && receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	public final synchronized void dispatch(Object data) {
		// Iterates a copy so a listener may add or remove listeners during its callback without
		// breaking the loop.
		for(DispatchListener l : new HashSet<DispatchListener>(listeners))
			l.onDispatch(data);
	}
	
	protected abstract void onReceive(Context context, Intent intent);
	
	public final synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateRegistration();
	}
	
	public final synchronized boolean isRegistered() {
		return receiver != null;
	}
}
