// Stand-in for Play In-App Review (com.google.android.play.core.review); not rebuilt. It records
// each launched review flow so that a test can read it.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReviewManager {
    public static final List<Activity> launchedFlows = Collections.synchronizedList(new ArrayList<>());

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchedFlows.add(activity);
        return Tasks.forResult(null);
    }
}
