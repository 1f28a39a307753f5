// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here; 4.0 is, but lacks Purchase.getSku() and the synchronous queryPurchases). No
// Play Store here, so it answers UNPAID: no product details and no purchase, except those a test
// hands it with addSkuDetails / addPurchase; a purchase flow never pays (it reports
// USER_CANCELED). Results are delivered on the main looper, as the service does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

  public interface BillingResponseCode {
    int SERVICE_TIMEOUT = -3;
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
  }

  public interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  // ---- what the stand-in "store" knows: only what a test hands it ----
  private static final List<SkuDetails> skuDetails = new ArrayList<>();
  private static final List<Purchase> purchases = new ArrayList<>();

  /** Test hook: a product that querySkuDetailsAsync then reports. */
  public static synchronized void addSkuDetails(SkuDetails details) { skuDetails.add(details); }

  /** Test hook: a purchase that queryPurchases then reports. */
  public static synchronized void addPurchase(Purchase purchase) { purchases.add(purchase); }

  /** Test hook: forget every product and purchase. */
  public static synchronized void reset() {
    skuDetails.clear();
    purchases.clear();
  }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Ignored: build() succeeds without this call in this stub, unlike the library, whose build()
     * throws if pending purchases are not enabled.
     */
    public Builder enablePendingPurchases() { return this; }

    public BillingClient build() {
      if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      return new BillingClient(listener);
    }
  }

  private final PurchasesUpdatedListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

  public boolean isReady() { return ready; }

  /**
   * Always ready and OK at once in this stub, unlike the library, which can report a failed setup.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    ready = true;
    main.post(() -> stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK)));
  }

  public void endConnection() { ready = false; }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
    List<SkuDetails> found = new ArrayList<>();
    synchronized (BillingClient.class) {
      for (SkuDetails d : skuDetails) {
        if (params.getSkusList().contains(d.getSku()) && params.getSkuType().equals(d.getType())) found.add(d);
      }
    }
    main.post(() -> responseListener.onSkuDetailsResponse(BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    List<Purchase> found = new ArrayList<>();
    synchronized (BillingClient.class) {
      for (Purchase p : purchases) {
        if (skuType.equals(p.getType())) found.add(p);
      }
    }
    return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK), found);
  }

  /** Opens no payment screen: the flow always ends cancelled, so nothing is ever bought. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null));
    return BillingResult.of(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    synchronized (BillingClient.class) {
      for (Purchase p : purchases) {
        if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
          p.acknowledged = true;
          code = BillingResponseCode.OK;
        }
      }
    }
    final int result = code;
    main.post(() -> responseListener.onAcknowledgePurchaseResponse(BillingResult.of(result)));
  }
}
