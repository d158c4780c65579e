/* Stand-in for the Play Core task, under the project's name: already finished, it tells each callback on the main looper. */
package tasks;

import android.os.Handler;
import android.os.Looper;

public final class TaskResult<T> {
	private final boolean successful;
	private final T result;

	public TaskResult(final boolean successful, final T result) {
		this.successful = successful;
		this.result = result;
	}

	public TaskResult<T> addOnCompleteListener(final TaskCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(this));
		return this;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public T getResult() {
		return result;
	}
}
