// Stand-in for Play In-App Review (com.google.android.play.core.review); not rebuilt. It records
// each launched review flow so that a test can read it.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
