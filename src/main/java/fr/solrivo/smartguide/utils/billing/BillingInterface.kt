/*
 * Callback contract through which BillingManager reports connection, product-query and purchase
 * outcomes to each registered listener.
 */
package fr.solrivo.smartguide.utils.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

interface BillingInterface {
    fun onBillingClientError()
    fun onDeveloperError()
    fun onProductReceived(skuDetailsList: List<SkuDetails>)
    fun onProductReceivedError()
    fun onPurchasesCanceled()
    fun onPurchasesError(errorResponseCode: Int?)
    fun onPurchasesSuccess(historyList: List<Purchase>)
}
