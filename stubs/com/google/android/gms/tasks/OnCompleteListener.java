// Stand-in for Play services' OnCompleteListener (tasks): told when a task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
