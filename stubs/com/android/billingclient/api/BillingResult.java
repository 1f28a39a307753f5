// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

public final class BillingResult {
  private int responseCode;
  private String debugMessage = "";

  static BillingResult of(int code) {
    BillingResult r = new BillingResult();
    r.responseCode = code;
    return r;
  }

  public int getResponseCode() { return responseCode; }
  public String getDebugMessage() { return debugMessage; }
}
