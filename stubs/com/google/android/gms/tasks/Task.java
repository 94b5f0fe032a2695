/*
 * Stand-in for a completed task: isSuccessful() holds, getResult() is the result, and
 * addOnCompleteListener(listener) hears of completion at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		// Called synchronously here, whereas Play services posts it to the main thread.
		listener.onComplete(this);
		return this;
	}
}
