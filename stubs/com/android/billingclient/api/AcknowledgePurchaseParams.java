// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  private String purchaseToken;

  public String getPurchaseToken() { return purchaseToken; }

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

    public Builder setPurchaseToken(String token) {
      params.purchaseToken = token;
      return this;
    }

    /**
     * Builds even with no token set, unlike the library, whose build() throws then.
     */
    public AcknowledgePurchaseParams build() { return params; }
  }
}
