// Stand-in for Play In-App Review's manager (not served): a request hands out a ReviewInfo; launching the
// flow with it completes on the main looper once the (here unseen) review card is done.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        // The request always succeeds here; the library's request can fail with a ReviewException.
        return Task.onMainLooper(ReviewInfo::new);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.onMainLooper(() -> {
            if (reviewInfo == null) throw new IllegalArgumentException("no ReviewInfo");
            Log.i("ReviewManager", "review flow shown over " + activity.getClass().getName());
            return null;
        });
    }
}
