// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

import java.util.List;

/** A purchase, as plain fields so that Gson stores and restores it. */
public class Purchase {

  public interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private String sku;
  private String type = BillingClient.SkuType.INAPP;
  private String purchaseToken;
  private int purchaseState;
  boolean acknowledged;

  /**
   * Fields are given directly here; the library's constructor takes the purchase JSON and its
   * signature.
   */
  public Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
    this.acknowledged = acknowledged;
  }

  public String getSku() { return sku; }
  String getType() { return type; }
  public String getPurchaseToken() { return purchaseToken; }
  public int getPurchaseState() { return purchaseState; }
  public boolean isAcknowledged() { return acknowledged; }

  public static class PurchasesResult {
    private final BillingResult billingResult;
    private final List<Purchase> purchasesList;

    public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
      this.billingResult = billingResult;
      this.purchasesList = purchasesList;
    }

    public BillingResult getBillingResult() { return billingResult; }
    public int getResponseCode() { return billingResult.getResponseCode(); }
    public List<Purchase> getPurchasesList() { return purchasesList; }
  }
}
