// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

public final class BillingFlowParams {
  private SkuDetails skuDetails;

  public SkuDetails getSkuDetails() { return skuDetails; }

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setSkuDetails(SkuDetails skuDetails) {
      params.skuDetails = skuDetails;
      return this;
    }

    public BillingFlowParams build() { return params; }
  }
}
