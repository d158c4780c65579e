/* Stand-in for the Play Core task listener, under the project's name. */
package tasks;

public interface TaskCallback<T> {
	void onComplete(TaskResult<T> result);
}
