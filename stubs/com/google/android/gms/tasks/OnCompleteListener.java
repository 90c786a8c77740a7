// Stand-in for Google Play services' completion listener (not served): called with the finished task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
