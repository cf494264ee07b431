/*
 * Opens a Play Billing connection as soon as it is constructed and tracks in connected whether it
 * is up. Once setup succeeds, it queries in-app purchases and passes them to the same listener
 * that receives purchase updates.
 */
package billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class BillingConnection implements BillingClientStateListener {
  public BillingClient billingClient;
  public boolean connected;
  public BillingListener listener;

  public BillingConnection(Context context, BillingListener listener) {
    this.listener = listener;
    // The billing library refuses to build a client unless pending purchases are enabled.
    billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
    billingClient.startConnection(this);
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      connected = true;
      // This restores premium at start-up from purchases already owned, reusing the update
      // handler.
      billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener::onPurchasesUpdated);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    connected = false;
  }
}
