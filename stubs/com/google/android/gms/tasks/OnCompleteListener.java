/*
 * Stand-in for Google Play services' task listener (com.google.android.gms.tasks), which this
 * machine cannot run; see README.md. Called with a task once it has finished, either way.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
