/*
 * Supplies a default purchase handler to every class that implements the interface. A non-OK
 * result is dropped, and otherwise each purchase is checked in turn.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import common.Globals;

import java.util.List;

// Purchase results reach the app here: an owned purchase makes the user premium.
public interface BillingListener extends PurchasesUpdatedListener {
  @Override
  default void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      return;
    }
    for (Purchase purchase : purchases) {
      // Pending purchases do not count. This method never clears the flag, so a later update with
      // no purchases leaves premium on.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        Globals.premium = true;
      }
    }
  }
}
