// Stand-in for Play In-App Review's review info (not served): what a review flow request hands back, to
// launch that flow with.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
