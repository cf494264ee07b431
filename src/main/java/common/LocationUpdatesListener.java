/*
 * Acts as a single-instance completion listener that only logs, under the tag Location, whether
 * stopping location updates succeeded.
 */
package common;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public enum LocationUpdatesListener implements OnCompleteListener<Void> {
  INSTANCE;

  @Override
  public void onComplete(Task<Void> task) {
    Log.d("Location", task.isSuccessful() ? "updates stopped" : "updates not stopped");
  }
}
