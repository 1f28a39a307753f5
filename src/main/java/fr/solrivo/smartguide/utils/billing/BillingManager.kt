/*
 * Wraps the Play Billing client for one-time (INAPP) products. The constructor builds the client
 * with this object as its purchase listener; start connects and queries product details,
 * launchBilling opens the purchase screen, and purchase results from onPurchasesUpdated or
 * restorePurchases go through handlePurchases. handlePurchases caches the list as JSON in
 * SharedPref, acknowledges unacknowledged purchased items and notifies listeners. Each outcome is
 * sent to every BillingInterface in billingInterfaces, so listeners should be added before start
 * or launchBilling. getBoughtProducts and isProductBought read only that cache, so they reflect
 * the last list handled rather than a live query.
 */
package fr.solrivo.smartguide.utils.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fr.solrivo.smartguide.utils.SharedPref

class BillingManager(private var activityContext: Activity): PurchasesUpdatedListener {

    /**
     * Declared lateinit but assigned in init, so it is set as soon as construction finishes.
     */
    internal lateinit var billingClient: BillingClient
    /**
     * Plain list: adding the same listener twice makes it receive every callback twice, and
     * removeBillingListener drops only one occurrence.
     */
    internal var billingInterfaces = ArrayList<BillingInterface>()

    init {
        // Registering this object as the listener routes every purchase-flow result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activityContext).enablePendingPurchases().setListener(this).build()
    }

    /**
     * Product details are queried only after the connection reports OK, so the query runs inside
     * the setup callback rather than right after startConnection.
     */
    fun start(inAppIds: List<String?>) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any non-OK setup code skips the product query and reports onBillingClientError
                // instead.
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    billingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder()
                            .setSkusList(inAppIds)
                            .setType(BillingClient.SkuType.INAPP).build(), object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
                                // An OK code with a null list falls through to the last branch and
                                // reports onProductReceivedError, not onProductReceived.
                                if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                    for (billingInterface in billingInterfaces) {
                                        billingInterface.onProductReceived(list)
                                    }
                                } else if (result.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                    for (billingInterface in billingInterfaces) {
                                        billingInterface.onDeveloperError()
                                    }
                                } else {
                                    for (billingInterface in billingInterfaces) {
                                        billingInterface.onProductReceivedError()
                                    }
                                }
                            }
                        })
                } else {
                    for (billingInterface in billingInterfaces) {
                        billingInterface.onBillingClientError()
                    }
                }
            }

            // A lost connection is reported as a product error, and no reconnection is attempted
            // here.
            override fun onBillingServiceDisconnected() {
                for (billingInterface in billingInterfaces) {
                    billingInterface.onProductReceivedError()
                }
            }

        })
    }

    fun addBillingListener(billingInterface: BillingInterface) {
        billingInterfaces.add(billingInterface)
    }

    fun removeBillingListener(billingInterface: BillingInterface) {
        billingInterfaces.remove(billingInterface)
    }

    fun launchBilling(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        // Posting to the UI thread lets launchBilling be called from any thread, including billing
        // callback threads.
        activityContext.runOnUiThread {
            billingClient.launchBillingFlow(activityContext, billingFlowParams)
        }
    }

    fun restorePurchases() {
        // This is a synchronous query, and its list may be null; handlePurchases still caches that
        // null.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        handlePurchases(result.purchasesList)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            for (billingInterface in billingInterfaces) {
                billingInterface.onPurchasesCanceled()
            }
        } else {
            for (billingInterface in billingInterfaces) {
                billingInterface.onPurchasesError(billingResult.responseCode)
            }
        }
    }

    private fun handlePurchases(purchases: MutableList<Purchase>?) {
        SharedPref.init(activityContext)
        // The whole list is stored before any filtering, pending purchases included; a null list
        // is serialized as "null", which getBoughtProducts later turns into an empty list.
        SharedPref.write("boughtProducts", Gson().toJson(purchases))

        // With a null list, nothing is acknowledged and onPurchasesSuccess is not called.
        purchases?.apply {
            for (purchase in purchases) {
                // Only PURCHASED items are acknowledged; pending ones are left as they are.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        // Acknowledgement is asynchronous and its result is ignored, so listeners
                        // below can be notified before it completes.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) {

                        }
                    }
                }
            }
            // Listeners receive the full list, whatever each purchase's state.
            for (billingInterface in billingInterfaces) {
                billingInterface.onPurchasesSuccess(purchases)
            }
        }
    }

    fun getBoughtProducts(): ArrayList<Purchase> {
        SharedPref.init(activityContext)
        val boughtProducts = SharedPref.read("boughtProducts", "")

        // An empty string, which is also the default when nothing has been stored, means no cached
        // list.
        return if (boughtProducts.isNotEmpty()) {
            // A stored "null" (no purchase list) yields an empty list
            Gson().fromJson(boughtProducts, object : TypeToken<ArrayList<Purchase>>() {}.type) as ArrayList<Purchase>? ?: ArrayList()
        } else {
            ArrayList()
        }
    }

    /**
     * Linear scan of the cache that returns true as soon as any cached purchase has this sku,
     * whatever its purchase state.
     */
    fun isProductBought(sku: String): Boolean {
        val boughtPurchases = getBoughtProducts()
        for (bought in boughtPurchases) {
            if (bought.sku == sku) {
                return true
            }
        }

        return false
    }
}
