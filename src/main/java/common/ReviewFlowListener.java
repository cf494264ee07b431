/*
 * Performs the second step of the Play in-app review. Once the request for a ReviewInfo completes,
 * a successful result is passed to launchReviewFlow on the stored activity, and a failure does
 * nothing.
 */
package common;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
  private final Activity activity;
  private final ReviewManager reviewManager;

  public ReviewFlowListener(Activity activity, ReviewManager reviewManager) {
    this.activity = activity;
    this.reviewManager = reviewManager;
  }

  @Override
  public void onComplete(Task<ReviewInfo> task) {
    if (task.isSuccessful()) {
      // getResult is read only on success, because on a failed task it throws instead of
      // returning.
      reviewManager.launchReviewFlow(activity, task.getResult());
    }
  }
}
