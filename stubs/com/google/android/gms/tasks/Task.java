/* Stand-in for the Play services task: already finished, it tells each listener on the main looper. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
	private final T result;
	private final Exception error;

	/** A task that succeeded with the result, or failed with the error when that is not null. */
	public Task(final T result, final Exception error) {
		this.result = result;
		this.error = error;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}

	public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
		return addOnCompleteListener(listener);
	}

	/** Whether the task succeeded. */
	public boolean isSuccessful() {
		return error == null;
	}

	public T getResult() {
		return getResult(RuntimeException.class);
	}

	/** The result, or the failure rethrown when it is of the given type (wrapped otherwise). */
	public <X extends Throwable> T getResult(final Class<X> type) throws X {
		if (type.isInstance(error)) {
			throw type.cast(error);
		}
		if (error != null) {
			throw new IllegalStateException(error);
		}
		return result;
	}
}
