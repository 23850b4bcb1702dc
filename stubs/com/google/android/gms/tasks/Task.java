/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), carrying only the members
 * the app calls; see README.md. The push stand-in's work is done before a task is handed out, so a
 * task is always finished: listeners run at once, on the thread that adds them.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() { return exception == null; }

	public T getResult() {
		if (exception != null) throw new IllegalStateException("The task failed", exception);
		return result;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		if (isSuccessful()) listener.onSuccess(result);
		return this;
	}

	// A listener tied to an activity is not called once that activity is destroyed.
	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
		if (!activity.isDestroyed()) listener.onComplete(this);
		return this;
	}
}
