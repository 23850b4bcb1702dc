/*
 * Stand-in for Google Play services' task listener (com.google.android.gms.tasks), which this
 * machine cannot run; see README.md. Called with the result of a task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
