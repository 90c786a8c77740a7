// Stand-in for Play Core's completion listener (not served): called with the finished task.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
