package app.receiver;

/**
 * Receives what a BroadcastDispatcher dispatches.
 */
public interface DispatchListener {
	void onDispatch(Object data);
}
