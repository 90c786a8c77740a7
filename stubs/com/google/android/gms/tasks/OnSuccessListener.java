// Stand-in for Google Play services' success listener (not served): called with a successful task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
