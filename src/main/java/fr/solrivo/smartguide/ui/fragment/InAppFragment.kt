/*
 * Shows the sale screen for one content package: it reads a PackageDescription and optional
 * serialized SkuDetails from the fragment arguments, fills in the summary text and image, and
 * chooses whether the buy and restore pair or the download button is visible. onCreateView calls
 * initDesign before initContentViews, because initDesign looks up the buttons and buyText that
 * initContentViews then wires up. While started, the fragment listens on MainActivity's billing
 * manager, and the billing callbacks switch the visible buttons and hide the loader that each
 * click shows. Downloads go through SMAPackageListManager's confirmation dialog, and onFinishTask
 * opens the finished package as a local app.
 */
package fr.solrivo.smartguide.ui.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.billing.BillingInterface
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener

import java.io.File

/**
 * Fragment de vente d'un package
 */
class InAppFragment : BaseFragment(), BillingInterface, DialogDownload.DialogDownloadListener, SMAPackageListener {

    /**
     * The current view controller
     */
    private var viewController: ViewControllerDescription? = null

    /**
     * The current view to display
     */
    private var currentView: View? = null

    /**
     * The current package description
     */
    private var currentPackage: PackageDescription? = null

    /**
     * The progress bar overlay
     */
    private var progressOverlay: LinearLayout? = null

    /**
     * The button to download the package
     */
    private var downloadButton: LinearLayout? = null

    /**
     * Flag that define if we have the download buttton visible
     */
    private var isDownloadButtonVisible: Boolean = false

    /**
     * The button to buy the package
     */
    private var buyButton: LinearLayout? = null

    /**
     * The button to restore a purchase
     */
    private var restoreButton: LinearLayout? = null

    /**
     * The label of the buy button, followed by the price
     */
    private var buyText: TextView? = null

    /**
     * The instance for get packages
     */
    private var packageListManager: SMAPackageListManager? = null

    /**
     * Style of view
     */
    private var COLOR_BUY_TEXT: String = "#FFFFFF"
    /**
     * These defaults stay in place when the class style description has no value for a key; every
     * colour default is later passed to Color.parseColor in initDesign.
     */
    private var COLOR_DOWNLOAD_TEXT: String = "#FFFFFF"
    private var COLOR_RESTORE_TEXT: String = "#FFFFFF"
    private var FONT_BUTTONS: String = ""
    /**
     * The progress overlay also takes BACKGROUND_DOWNLOAD_BUTTON, so changing this value recolours
     * both the download button and the loader.
     */
    private var BACKGROUND_BUY_BUTTON: String = "#000000"
    private var BACKGROUND_DOWNLOAD_BUTTON: String = "#000000"
    private var BACKGROUND_RESTORE_BUTTON: String = "#EEEEEE"

    /**
     * currentView must be set before the two init calls, since both of them look up their views
     * through it rather than through the inflated return value.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_in_app, container, false)

        // Styling runs first because it is where downloadButton, buyButton, restoreButton, buyText
        // and progressOverlay are assigned; initContentViews only sets text, visibility and
        // listeners on those fields.
        initDesign(this@InAppFragment.javaClass.simpleName)
        initContentViews()

        return currentView
    }

    override fun onStart() {
        // Registration lasts only from onStart to onStop, so billing results that arrive while the
        // fragment is stopped are not delivered to it.
        super.onStart()
        (activity as MainActivity).billingManager?.addBillingListener(this)
    }

    override fun onStop() {
        super.onStop()
        (activity as MainActivity).billingManager?.removeBillingListener(this)
    }

    override fun initContentViews() {
        arguments?.let {
            // The arguments are expected to hold the serialized controller under this key.
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        viewController?.let {
            // Everything below runs only when the controller has a PackageDescription under the
            // in_app_package key; otherwise the buttons keep their layout visibility and get no
            // click listeners.
            if (it.getDescription(getString(R.string.in_app_package)) != null && it.getDescription(getString(R.string.in_app_package)) is PackageDescription) {
                 this@InAppFragment.currentPackage = it.getDescription(getString(R.string.in_app_package)) as PackageDescription

                if (this@InAppFragment.currentPackage?.summary != null && this@InAppFragment.currentPackage!!.summary!!.isNotEmpty()) {
                    this@InAppFragment.currentView?.let {
                        val summaryView: TextView? = it.findViewById(R.id.in_app_summary)
                        summaryView?.text = this@InAppFragment.currentPackage?.summary
                    }
                }

                // The image is loaded only when the URL starts with "http", which also accepts
                // https URLs; any other value leaves the layout's image in place.
                if (this@InAppFragment.currentPackage?.summary_image_url != null && this@InAppFragment.currentPackage!!.summary_image_url!!.startsWith("http")) {
                    Glide.with(this@InAppFragment.currentView!!)
                            .load(this@InAppFragment.currentPackage?.summary_image_url)
                            .into(this@InAppFragment.currentView!!.findViewById<ImageView>(R.id.in_app_image))
                }

                // The manager is created only here, so startInApp and onFinishTask do nothing
                // while it is null; this fragment is passed as both the dialog listener and the
                // package listener.
                this@InAppFragment.packageListManager = SMAPackageListManager(this@InAppFragment.activity!! as Activity, this@InAppFragment.appSession, this@InAppFragment.assetManager, this@InAppFragment, null, this@InAppFragment)

                // The description under in_app_sku_details holds SkuDetails as a JSON string. The
                // restorePurchases call at the end of this branch leads to onPurchasesSuccess,
                // which decides whether buy and restore or download is shown.
                if (this@InAppFragment.viewController?.getDescription(getString(R.string.in_app_sku_details)) != null) {
                    // Reads the SkuDetails, shows the price and checks existing purchases
                    val skuDetails = Gson().fromJson(this@InAppFragment.viewController?.getDescription(getString(R.string.in_app_sku_details)) as String, SkuDetails::class.java)
                    // The price is appended to the label the layout already holds, for example
                    // "Buy" and "2,99 €" become "Buy 2,99 €".
                    this@InAppFragment.buyText?.text = "${this@InAppFragment.buyText?.text?.toString()} ${skuDetails.price}"

                    this@InAppFragment.buyButton?.setOnClickListener {
                        // The loader stays up until a billing callback such as onPurchasesSuccess,
                        // onPurchasesError or onPurchasesCanceled calls hideLoader.
                        this@InAppFragment.displayLoader()
                        (activity as MainActivity).billingManager?.launchBilling(skuDetails)
                    }

                    this@InAppFragment.restoreButton?.setOnClickListener {
                        this@InAppFragment.displayLoader()
                        (activity as MainActivity).billingManager?.restorePurchases()
                    }

                    this@InAppFragment.downloadButton?.setOnClickListener {
                        if ((activity as MainActivity).billingManager != null) {
                            // The download starts only when the billing manager reports this SKU
                            // as bought; an unbought SKU leaves the screen unchanged.
                            if ((activity as MainActivity).billingManager!!.isProductBought(skuDetails.sku)) {
                                this@InAppFragment.startInApp(this@InAppFragment.currentPackage)
                            }
                        }

                        else {
                            this@InAppFragment.isDownloadButtonVisible = false
                            this@InAppFragment.downloadButton?.visibility = View.GONE
                            this@InAppFragment.restoreButton?.visibility = View.VISIBLE
                            this@InAppFragment.buyButton?.visibility = View.VISIBLE

                            this@InAppFragment.displaySnackbar(R.string.PRODUCT_NOT_BOUGHT)
                        }
                    }

                    (activity as MainActivity).billingManager?.restorePurchases()
                }
                else {
                    // No SkuDetails: only the download button is shown
                    isDownloadButtonVisible = true
                    // Setting the flag makes displayLoader and hideLoader toggle the download
                    // button instead of the buy and restore pair.
                    this@InAppFragment.downloadButton?.visibility = View.VISIBLE
                    this@InAppFragment.restoreButton?.visibility = View.GONE
                    this@InAppFragment.buyButton?.visibility = View.GONE

                    this@InAppFragment.downloadButton?.setOnClickListener {
                        this@InAppFragment.startInApp(this@InAppFragment.currentPackage)
                    }
                }
            }
        }
    }

    /**
     * The style is looked up first by the simple class name passed in, then by the fully qualified
     * class name; if both are missing, only the default colours are applied.
     */
    override fun initDesign(classPath: String) {
        var styleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)

        if (styleDescription == null) {
            styleDescription = AppStructure.getInstance()?.getClassStyleDescription(this@InAppFragment.javaClass.name)
        }

        // Only keys that are present overwrite the defaults above, so a style description can
        // override just one colour.
        styleDescription?.let {
            if (it.getDescription(resourceString(R.string.color_in_app_buy_text)) != null) {
                COLOR_BUY_TEXT = it.getDescription(resourceString(R.string.color_in_app_buy_text)) as String
            }

            if (it.getDescription(resourceString(R.string.color_in_app_restore_text)) != null) {
                COLOR_RESTORE_TEXT = it.getDescription(resourceString(R.string.color_in_app_restore_text)) as String
            }

            if (it.getDescription(resourceString(R.string.color_in_app_download_text)) != null) {
                COLOR_DOWNLOAD_TEXT = it.getDescription(resourceString(R.string.color_in_app_download_text)) as String
            }

            if (it.getDescription(resourceString(R.string.font_in_app_fragment)) != null) {
                FONT_BUTTONS = it.getDescription(resourceString(R.string.font_in_app_fragment)) as String
            }

            if (it.getDescription(resourceString(R.string.background_in_app_buy_button)) != null) {
                BACKGROUND_BUY_BUTTON = it.getDescription(resourceString(R.string.background_in_app_buy_button)) as String
            }

            if (it.getDescription(resourceString(R.string.background_in_app_download_button)) != null) {
                BACKGROUND_DOWNLOAD_BUTTON = it.getDescription(resourceString(R.string.background_in_app_download_button)) as String
            }

            if (it.getDescription(resourceString(R.string.background_in_app_restore_button)) != null) {
                BACKGROUND_RESTORE_BUTTON = it.getDescription(resourceString(R.string.background_in_app_restore_button)) as String
            }
        }

        // The buttons are looked up here rather than in initContentViews, so these fields stay
        // null when currentView is null.
        downloadButton = currentView?.findViewById(R.id.in_app_download_button)
        downloadButton?.setBackgroundColor(Color.parseColor(BACKGROUND_DOWNLOAD_BUTTON))

        restoreButton = currentView?.findViewById(R.id.in_app_restore_button)
        restoreButton?.setBackgroundColor(Color.parseColor(BACKGROUND_RESTORE_BUTTON))

        buyButton = currentView?.findViewById(R.id.in_app_buy_button)
        buyButton?.setBackgroundColor(Color.parseColor(BACKGROUND_BUY_BUTTON))

        progressOverlay = currentView?.findViewById(R.id.progress_overlay)
        progressOverlay?.setBackgroundColor(Color.parseColor(BACKGROUND_DOWNLOAD_BUTTON))

        var downloadText = currentView?.findViewById<TextView?>(R.id.in_app_download_text)
        downloadText?.setTextColor(Color.parseColor(COLOR_DOWNLOAD_TEXT))

        buyText = currentView?.findViewById(R.id.in_app_buy_text)
        buyText?.setTextColor(Color.parseColor(COLOR_BUY_TEXT))

        var restoreText = currentView?.findViewById<TextView?>(R.id.in_app_restore_text)
        restoreText?.setTextColor(Color.parseColor(COLOR_RESTORE_TEXT))

        // One font key styles all three button labels and the summary; the typeface is read from
        // the style description each time rather than from FONT_BUTTONS.
        styleDescription?.let {
            if (it.getDescription(resourceString(R.string.font_in_app_fragment)) != null) {
                restoreText?.typeface = assetManager.getTypeFace(it.getDescription(resourceString(R.string.font_in_app_fragment)) as String)
                buyText?.typeface = assetManager.getTypeFace(it.getDescription(resourceString(R.string.font_in_app_fragment)) as String)
                downloadText?.typeface = assetManager.getTypeFace(it.getDescription(resourceString(R.string.font_in_app_fragment)) as String)

                currentView?.let { view ->
                    view.findViewById<TextView?>(R.id.in_app_summary)?.typeface = assetManager.getTypeFace(it.getDescription(resourceString(R.string.font_in_app_fragment)) as String)
                }
            }
        }
    }

    /**
     * Display the loader on screen
     */
    private fun displayLoader() {
        // The flag picks which buttons are hidden while the overlay shows: only the download
        // button, or else both buy and restore.
        progressOverlay?.visibility = View.VISIBLE

        if (isDownloadButtonVisible) {
            downloadButton?.visibility = View.GONE
        }
        else {
            buyButton?.visibility = View.GONE
            restoreButton?.visibility = View.GONE
        }
    }

    /**
     * Hides the loader on screen
     */
    private fun hideLoader() {
        // This mirrors displayLoader, bringing back the same set of buttons that the flag selects.
        progressOverlay?.visibility = View.GONE

        if (isDownloadButtonVisible) {
            downloadButton?.visibility = View.VISIBLE
        }
        else {
            buyButton?.visibility = View.VISIBLE
            restoreButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Display a red snackbar with the given message
     */
    private fun displaySnackbar(stringId: Int) {
        // This needs currentView to be set and to contain coordinator_layout; the snackbar is
        // anchored there.
        val snackbar: Snackbar = Snackbar.make(this@InAppFragment.currentView!!.findViewById(R.id.coordinator_layout), stringId, Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(activity!! as Context, R.color.red))

        snackbar.show()
    }

    /**
     * Asks for confirmation before downloading the package
     */
    private fun startInApp(currentPackage: PackageDescription?) {
        // No dialog is shown unless the package has both a URL and a file size.
        if (currentPackage?.package_url != null && currentPackage.package_filesize != null) {
            // The size is given in whole mebibytes, rounded down by integer division, for example
            // 5,500,000 bytes divided by 1,048,576 gives 5.
            val size: Int = currentPackage.package_filesize!!.toInt() / 1048576
            // The dialog is posted to the UI thread through the activity and is skipped when the
            // fragment has no activity.
            activity?.runOnUiThread {
                this@InAppFragment.packageListManager?.let { packageListManager ->
                    packageListManager.startDialogConfirmation(String.format(getString(R.string.IN_APP_DOWNLOAD_CONTENT), currentPackage.package_title, size), currentPackage.package_url!!, currentPackage.package_unique_id!!, currentPackage.guid!!, false)
                }
            }
        }
    }

    /**
     * Callback on products received
     */
    override fun onProductReceived(skuDetailsList: List<SkuDetails>) {
        // Both product callbacks only hide the loader, because the price comes from the SkuDetails
        // in the arguments, not from this list.
        hideLoader()
    }

    /**
     * Callback on receiving products error
     */
    override fun onProductReceivedError() {
        hideLoader()
    }

    /**
     * Callback on purchases success
     */
    override fun onPurchasesSuccess(purchases: List<Purchase>) {
        // The first purchase whose SKU equals the package's in_app_id switches the screen to
        // download mode and ends the loop.
        var purchaseIsOK = false
        for (purchase in purchases!!) {
            if (purchase.sku == this@InAppFragment.currentPackage?.in_app_id) {
                purchaseIsOK = true
                this@InAppFragment.isDownloadButtonVisible = true
                this@InAppFragment.downloadButton?.visibility = View.VISIBLE
                this@InAppFragment.restoreButton?.visibility = View.GONE
                this@InAppFragment.buyButton?.visibility = View.GONE
                break
            }
        }

        // When no purchase matches, including an empty list, the screen returns to buy and restore
        // mode.
        if (!purchaseIsOK) {
            this@InAppFragment.isDownloadButtonVisible = false
            this@InAppFragment.downloadButton?.visibility = View.GONE
            this@InAppFragment.restoreButton?.visibility = View.VISIBLE
            this@InAppFragment.buyButton?.visibility = View.VISIBLE
        }

        hideLoader()
    }

    /**
     * Callback on purchases error
     */
    override fun onPurchasesError(errorCode: Int?) {
        // Only code 7 gets extra handling; restoring lets onPurchasesSuccess then show the
        // download button. Any other or null code only hides the loader.
        errorCode?.let {
            // 7: the item is already owned
            if (it == 7) {
                (activity as MainActivity).billingManager?.restorePurchases()
                displaySnackbar(R.string.PRODUCT_ALREADY_BOUGHT)
            }
        }

        hideLoader()
    }

    /**
     * Callback on purchases cancel
     */
    override fun onPurchasesCanceled() {
        hideLoader()
    }

    /**
     * Callback on billing client error
     */
    override fun onBillingClientError() {
        // The snackbar is shown whatever action was in progress, and the buttons are then restored
        // through hideLoader.
        this@InAppFragment.displaySnackbar(R.string.BILLING_CLIENT_ERROR)
        this@InAppFragment.hideLoader()
    }

    /**
     * The package id is the last path segment, for example "dir/sub/pkg42" gives "pkg42"; this id
     * is turned into a guid for MainActivity to open.
     */
    override fun onFinishTask(packagePath: String?) {
        // Packages are cleaned up before the local app is started.
        this.packageListManager?.cleanPackages()

        val path: String? = packagePath?.split("/")?.last()

        (activity as MainActivity).startLocalApp(this.packageListManager?.getGuidFromId(path))
    }

    override fun onError(errorId: Int) {
        // Every error id shows the same no-internet message; errorId itself is not read.
        this@InAppFragment.displaySnackbar(R.string.ERROR_NO_INTERNET)
    }

    /**
     * Callbacks not used by this fragment
     */
    override fun onSuccess() {}
    /**
     * These listener methods are required by the implemented interfaces and do nothing here.
     */
    override fun onProgress(progressOn100: Int, packageFile: File?, status: PackageStatus?) {}
    override fun onDeveloperError() {}
    override fun onUpdateCancel(packageId: String?) {}
}
