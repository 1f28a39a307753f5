// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
