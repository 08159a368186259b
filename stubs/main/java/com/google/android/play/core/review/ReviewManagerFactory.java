// Stand-in for Play In-App Review (com.google.android.play.core.review); not rebuilt. It records
// each launched review flow so that a test can read it.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
