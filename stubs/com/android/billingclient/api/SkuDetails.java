// Plain stand-in for the Google Play Billing service (library com.android.billingclient 2.x/3.x,
// not served here): see BillingClient. Written from this app's callers.
package com.android.billingclient.api;

/** A product's details, as plain fields so that Gson stores and restores it. */
public class SkuDetails {
  private String sku;
  /**
   * Always INAPP in this stub; the library reads it from JSON.
   */
  private String type = BillingClient.SkuType.INAPP;
  private String price;
  private String title;
  private String description;

  public SkuDetails(String sku, String price, String title, String description) {
    this.sku = sku;
    this.price = price;
    this.title = title;
    this.description = description;
  }

  public String getSku() { return sku; }
  public String getType() { return type; }
  public String getPrice() { return price; }
  public String getTitle() { return title; }
  public String getDescription() { return description; }
}
