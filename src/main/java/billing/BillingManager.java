/*
 * Holds the billing connection, built from an activity that is both a Context and the purchase
 * listener.
 */
package billing;

import android.content.Context;

public class BillingManager {
  public BillingConnection connection;

  public <T extends Context & BillingListener> void init(T activity) {
    connection = new BillingConnection(activity, activity);
  }
}
