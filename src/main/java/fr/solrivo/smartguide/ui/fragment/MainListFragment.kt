/*
 * Builds the main menu list from the app structure's view controllers and, when in-app content is
 * enabled, splices a block of downloadable package rows into it at a configured position. Package
 * loading is driven by SMAPackageListManager. Once a list loads, the stored language is checked,
 * the billing manager is started with that language's in-app ids, and the product details it
 * returns are merged with the packages to choose each row's price label and click action. Clicking
 * a row either opens that row's view controller or launches a locally stored package, offering an
 * update first when one is needed. The manager exists only between onStart and onStop, and list or
 * billing errors are shown in a red indefinite snackbar with a reload or settings action.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.SharedPref
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.billing.BillingInterface
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener

import java.io.File
import java.util.Locale

/**
 * Acts as listener for package-list results, download dialogs, language choice and billing
 * results; all of these callbacks feed back into the same list, progress overlay and snackbar.
 */
class MainListFragment : BaseFragment(),
    SMAPackageListener,
    DialogDownload.DialogDownloadListener,
    SMAPackageListManager.LanguageSelectionListener,
    BillingInterface {

    companion object {
        fun newInstance(): MainListFragment = MainListFragment()
    }

    /**
     * Style flags set by initDesign. FIT_IN_VIEW is passed to the list when it is initialised, and
     * HIDE_IN_APP_TITLE suppresses titles on package rows only.
     */
    private var FIT_IN_VIEW = false
    private var HIDE_IN_APP_TITLE = false
    private var currentView: View? = null
    /**
     * Zero-based index where package rows are inserted among the built-in rows; it is clamped to
     * the row count before each insert.
     */
    private var inAppViewControllerPosition = 0
    /**
     * Set by a billing client error so that the next onStart reloads the package list; cleared
     * when products arrive.
     */
    private var isOnBillingClientError: Boolean = false
    private var listView: SMAListView? = null
    private var packageListManager: SMAPackageListManager? = null
    private var progressOverlay: FrameLayout? = null
    private var snackBar: Snackbar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Package rows built by displayInAppList, kept as a field so that a recreated view splices the
     * same rows in again in initContentViews.
     */
    private val packageDataViewList: ArrayList<SMADataView> = ArrayList()

    /**
     * Defaults kept when the style description lacks a key. The colours are parsed by
     * Color.parseColor, so the price background is fully transparent and its text white unless
     * styled.
     */
    private var FONT_PRICE_TEXT = ""
    private var FONT_TITLE = ""
    private var BACKGROUND_PRICE_TEXT = "#00000000"
    private var COLOR_PRICE_TEXT = "#FFFFFF"
    /**
     * Keys into each SMADataView's extra values, read back by the row click handler.
     */
    private val PACKAGE_IDENTIFIER = "package"
    private val JUMP_TO_INAPP_IDENTIFIER = "jumpToInApp"
    private val SKU_IDENTIFIER = "sku"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_main_list, container, false)
        // Must run before initContentViews, because it finds the swipe layout and progress overlay
        // and sets the fonts, colours and fit flag that the list and its binding use.
        initDesign("ListActivity")

        AppStructure.getInstance()?.insertedInAppPosition?.let { inAppViewControllerPosition ->
            if (inAppViewControllerPosition > 0) {
                // The stored position counts from one; for example 3 becomes index 2, so package
                // rows appear after two built-in rows. Zero or a missing value keeps index 0.
                this.inAppViewControllerPosition = inAppViewControllerPosition - 1
            }
        }
        // The manager is created only once per view; onStop clears it and onStart rebuilds it.
        if (AppStructure.getInstance()?.isLoadInApp!! && packageListManager == null) {
            // The overlay stays visible until displayInAppList or one of the error callbacks hides
            // it.
            progressOverlay?.visibility = View.VISIBLE
            packageListManager =
                SMAPackageListManager(activity!!, appSession, assetManager, this, this, this)
            packageListManager?.initPackageList()
        }

        initContentViews()
        return currentView
    }

    override fun onStart() {
        // The billing listener is added here and removed in onStop, so billing results only reach
        // a started fragment.
        super.onStart()
        (activity as MainActivity).billingManager?.addBillingListener(this)
        // Returning to the screen (e.g. from the settings opened by the snackbar after a billing
        // client error) rebuilds the manager that onStop dropped and reloads the package list.
        if (isOnBillingClientError || (packageListManager == null && AppStructure.getInstance()?.isLoadInApp == true)) {
            packageListManager =
                SMAPackageListManager(activity!!, appSession, assetManager, this, this, this)
            packageListManager?.initPackageList()
        }
    }

    override fun onStop() {
        super.onStop()
        (activity as MainActivity).billingManager?.removeBillingListener(this)
        // Dropping the manager here makes refresh, reload and click handlers that use
        // packageListManager?. do nothing until onStart recreates it.
        packageListManager = null
    }

    override fun initContentViews() {
        listView = currentView?.findViewById(R.id.list)
        val datas = getDataViews()

        // Clamps an out-of-range position, e.g. position 5 with 3 rows becomes 3, so addAll
        // appends instead of throwing IndexOutOfBoundsException.
        if (datas.size < inAppViewControllerPosition) {
            inAppViewControllerPosition = datas.size

        }
        // Package rows from an earlier load are spliced in; on first creation the list is still
        // empty and only built-in rows are shown.
        datas.addAll(inAppViewControllerPosition, packageDataViewList)

        listView?.initData(1, datas, object : SMAListListener {
            override fun onBindViewHolder(itemView: View, dataView: SMADataView) {
                // Only rows using list_main_default are bound and made clickable; every row built
                // in this fragment uses that layout.
                if (dataView.resourceViewIdx == R.layout.list_main_default) {
                    //-------------------------------------------------------------------------- cellule background
                    try {
                        // Rows are recycled, so the previous Glide request, image, overlay, title
                        // and price are cleared before this row's values are applied.
                        val rowImage = itemView.findViewById<ImageView>(R.id.row_image)
                        Glide.with(activity!!).clear(rowImage)
                        rowImage.setImageDrawable(null)
                        itemView.findViewById<View?>(R.id.image_filter)?.visibility = View.GONE
                        itemView.findViewById<View>(R.id.menu_cell_title).visibility = View.GONE
                        itemView.findViewById<View>(R.id.menu_cell_price).visibility = View.GONE
                        // Image precedence: listImage wins, with listImageSelected (or listImage
                        // itself) used for the focused and pressed states. Otherwise image is
                        // loaded with Glide when it starts with http, or from assets with alpha
                        // 100 for the focused and pressed states.
                        dataView.listImage?.let { listImage ->
                            val listImageSelected = dataView.listImageSelected ?: listImage
                            rowImage.setImageDrawable(
                                assetManager.stateListDrawable.focused(assetManager.getDrawable(listImageSelected))
                                    .pressed(assetManager.getDrawable(listImageSelected))
                                    .inverse(assetManager.getDrawable(listImage))
                            )
                        } ?: dataView.image?.let { image ->
                            image.startsWith("http").let {
                                if (it) {
                                    Glide.with(activity!!).load(image).into(rowImage)
                                } else {
                                    rowImage.setImageDrawable(
                                        assetManager.stateListDrawable.focused(
                                            assetManager.getDrawable(image).alpha(100)
                                        ).pressed(assetManager.getDrawable(image).alpha(100))
                                            .inverse(assetManager.getDrawable(image))
                                    )
                                }
                            }
                        }
                        // A null or empty title leaves both the title and the image_filter overlay
                        // hidden; a non-empty one shows both.
                        dataView.title?.let {
                            if (it.isNotEmpty()) {
                                itemView.findViewById<View?>(R.id.image_filter)?.visibility =
                                    View.VISIBLE
                                itemView.findViewById<TextView>(R.id.menu_cell_title).apply {
                                    visibility = View.VISIBLE
                                    text = dataView.title
                                    typeface = assetManager.getTypeFace(FONT_TITLE)
                                }
                            }
                        }
                        // The subtitle holds the price or the free label. displayInAppList sets an
                        // empty string when neither applies, which keeps the label hidden.
                        dataView.subtitle?.let {
                            if (it.isNotEmpty()) {
                                itemView.findViewById<TextView>(R.id.menu_cell_price).apply {
                                    visibility = View.VISIBLE
                                    text = dataView.subtitle
                                    setTextColor(
                                        Color.parseColor(
                                            COLOR_PRICE_TEXT
                                        )
                                    )
                                    setBackgroundColor(
                                        Color.parseColor(
                                            BACKGROUND_PRICE_TEXT
                                        )
                                    )
                                    typeface = assetManager.getTypeFace(FONT_PRICE_TEXT)
                                }
                            }
                        }
                    } catch (outOfMemoryError: OutOfMemoryError) {
                        // An OutOfMemoryError while setting images is swallowed after requesting a
                        // collection, and the click listener below is still attached.
                        System.gc()
                    }

                    //-------------------------------------------------------------------------- cellule click
                    itemView.isClickable = true
                    itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // A missing or non-Boolean flag counts as false. Built-in rows and
                            // package rows not marked for local launch open their view controller;
                            // marked package rows are updated or launched locally.
                            if (dataView.get(JUMP_TO_INAPP_IDENTIFIER) as? Boolean == true) {
                                val packageDescription =
                                    (dataView.get(PACKAGE_IDENTIFIER) as? PackageDescription)
                                if (packageDescription != null) {
                                    // While the manager is null after onStop, neither branch runs
                                    // and the click does nothing.
                                    if (packageListManager?.isUpdateNeeded(packageDescription) == true) {
                                        // Integer division by 1048576 gives whole mebibytes, e.g.
                                        // 5242880 bytes shows as 5 and anything under 1048576
                                        // shows as 0.
                                        val fileSizeMo =
                                            (packageDescription.package_filesize.toInt()) / 1048576
                                        packageListManager?.startDialogConfirmation(
                                            String.format(
                                                getString(R.string.IN_APP_UPDATE_CONTENT),
                                                packageDescription.package_title,
                                                fileSizeMo
                                            ),
                                            packageDescription.package_url,
                                            packageDescription.package_unique_id,
                                            packageDescription.guid,
                                            true
                                        )
                                    } else if (packageListManager != null &&
                                        dataView.get(PACKAGE_IDENTIFIER) is PackageDescription
                                    ) {
                                        (activity as MainActivity).startLocalApp(
                                            packageListManager?.getGuidFromId(
                                                (dataView.get(PACKAGE_IDENTIFIER) as PackageDescription).package_unique_id
                                            )
                                        )
                                    }
                                }
                            } else {
                                (activity as MainActivity).replaceFragment(dataView.get("dataViewController") as ViewControllerDescription)
                            }
                        }
                    })
                }
            }
        }, FIT_IN_VIEW)
        // Pull-to-refresh reloads the package list. The indicator is stopped later by
        // displayInAppList or by the error callbacks.
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                packageListManager?.initPackageList()
            }

        })
    }

    //--------------------------------------------------------------------------------------- initDesign
    override fun initDesign(classPath: String) {
        // Style values come from the structure entry for the given class path; each key is
        // optional and keeps its default when absent.
        val classStyleDescription: ClassStyleDescription? =
            AppStructure.getInstance()?.getClassStyleDescription(classPath)

        swipeRefreshLayout = currentView?.findViewById(R.id.swipe_refresh)
        // Without in-app loading there are no packages to refresh, so pull-to-refresh is disabled.
        if (!AppStructure.getInstance()?.isLoadInApp!!) {
            swipeRefreshLayout?.isEnabled = false
            swipeRefreshLayout?.isRefreshing = false
        }

        classStyleDescription?.getDescription(resourceString(R.string.font_price_text))?.let {
            // The style value is cast to String here and to Boolean for the two flags below.
            FONT_PRICE_TEXT = it as String
        }

        classStyleDescription?.getDescription(resourceString(R.string.in_app_font_title))?.let {
            FONT_TITLE = it as String
        }

        classStyleDescription?.getDescription(resourceString(R.string.color_price_text))?.let {
            COLOR_PRICE_TEXT = it as String
        }

        classStyleDescription?.getDescription(resourceString(R.string.background_price_text))?.let {
            BACKGROUND_PRICE_TEXT = it as String
        }

        classStyleDescription?.getDescription(resourceString(R.string.fit_in_view))?.let {
            FIT_IN_VIEW = it as Boolean
        }

        classStyleDescription?.getDescription(resourceString(R.string.hide_in_app_title))?.let {
            HIDE_IN_APP_TITLE = it as Boolean
        }

        progressOverlay = currentView?.findViewById(R.id.progress_overlay)
    }

    //---------------------------------------------------------------------------------------------------- getDataViews
    private fun getDataViews(): ArrayList<SMADataView> {
        // Creates one row per ordered view controller, each carrying its controller under
        // "dataViewController" for the click handler. The rows are rebuilt on every call, so each
        // caller gets a fresh list to splice into.
        val structureViewController =
            StructureManager.getOrderedViewControllers(null, false)
        val dataViews = ArrayList<SMADataView>()

        for (viewControllerDescription: ViewControllerDescription in structureViewController) {
            SMADataView(R.layout.list_main_default).run {
                image =
                    viewControllerDescription.getDescription(getString(R.string.default_image)) as String?

                listImage =
                    if (viewControllerDescription.getDescription(getString(R.string.default_list_image)) != null)
                        viewControllerDescription.getDescription(getString(R.string.default_list_image)) as String?
                    else null

                listImageSelected =
                    if (viewControllerDescription.getDescription(getString(R.string.default_list_image_selected)) != null)
                        viewControllerDescription.getDescription(
                            getString(R.string.default_list_image_selected)
                        ) as String?
                    else null

                set("dataViewController", viewControllerDescription)

                dataViews.add(this)
            }
        }
        return dataViews
    }

    override fun onSuccess() {
        // With no stored language the user is asked first, and onLanguageSelected then stores the
        // choice and starts billing. Both paths therefore end with billing started for one
        // language's in-app ids.
        SharedPref.init(activity)
        if (SharedPref.read("language", "").isEmpty()) {
            // The dialog is posted to the UI thread, as the error handling in onError is.
            activity?.runOnUiThread {
                packageListManager?.startDialogLanguage(packageListManager?.getPackageDescriptionList())
            }
        } else if (packageListManager != null) {
            // A list that arrives after onStop dropped the manager is ignored; onStart reloads it.
            (activity as MainActivity).billingManager?.start(
                packageListManager!!.getInAppIds(
                    SharedPref.read(
                        "language",
                        ""
                    )
                )
            )
        }
    }

    /**
     * Only codes 1 and 2 produce a message; any other code shows no snackbar but still stops the
     * refresh indicators. The list's network errors arrive off the main thread, so the views are
     * updated on the UI thread.
     */
    override fun onError(errorId: Int) {
        activity?.runOnUiThread {
            displaySnackbar(
                when (errorId) {
                    1 -> context!!.getString(R.string.ERROR_NO_INTERNET)
                    2 -> context!!.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT)
                    else -> null
                }, false
            )
            swipeRefreshLayout?.isRefreshing = false
            progressOverlay?.visibility = View.GONE
        }
    }

    override fun onFinishTask(packagePath: String?) {
        // Old packages are cleaned before launching. The guid is looked up from the last path
        // segment, e.g. a path ending in /packs/abc42 gives id abc42.
        packageListManager?.cleanPackages()
        (activity as MainActivity).startLocalApp(
            packageListManager?.getGuidFromId(packagePath?.split("/")?.let { it[it.size - 1] })
        )
    }

    override fun onLanguageSelected(lang: String) {
        SharedPref.init(activity)
        // Stored so that later loads skip the language dialog.
        SharedPref.write("language", lang)
        (activity as MainActivity).billingManager?.start(packageListManager!!.getInAppIds(lang))
    }

    override fun onProductReceived(skuDetailsList: List<SkuDetails>) {
        // Clearing the flag stops onStart from reloading again; the rows are rebuilt and any error
        // snackbar is dismissed.
        isOnBillingClientError = false
        displayInAppList(skuDetailsList)
        hideSnackbar()
    }

    override fun onProductReceivedError() {
        // Uses the reload action rather than the settings action, and hides both loading
        // indicators.
        displaySnackbar(getString(R.string.ERROR_NO_INTERNET), false)
        swipeRefreshLayout?.isRefreshing = false
        progressOverlay?.visibility = View.GONE
    }

    override fun onBillingClientError() {
        // Offers the settings action; when the user comes back, onStart sees the flag and reloads
        // the package list.
        isOnBillingClientError = true
        displaySnackbar(getString(R.string.BILLING_CLIENT_ERROR), true)
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * With no product details, no package matches an SKU, so none gets a price. Locally stored
     * packages are marked for local launch, and when any package has an in_app_id, the others show
     * the free label.
     */
    override fun onDeveloperError() {
        //set empty InApp list
        displayInAppList(emptyList())
    }

    private fun sortKey(extras: String? = null): String? {
        // Returns the value of the first space-separated token containing sort=, e.g. "x=1
        // sort=03" gives "03". It returns null when extras is null or has no such token. Keys
        // compare as strings, so "10" sorts before "9".
        return extras?.split(" ")?.firstOrNull { it.contains("sort=") }?.replace("sort=", "")
    }

    //------------------------------------------------------------------------------------------- Display list
    private fun displayInAppList(skuDetailsList: List<SkuDetails>) {
        // Rows are built from the packages of the stored language, matched by in_app_id against
        // the product details from billing.
        val language = SharedPref.read("language", "")
        val boughtList = (activity as MainActivity).billingManager
            ?.getBoughtProducts()

        // Cleared so that a reload replaces the package rows rather than appending to them.
        packageDataViewList.clear()

        packageListManager!!.getPackageDescriptionList(language)?.let { packages ->
            if (packageListManager != null && packages != null) {
                //check if there is at least one inAppId in packageDescriptionList
                val hasInApp = packages.lastOrNull { (it.in_app_id != null) } != null

                //-------------------------------------------------------------------------------------- Fill data
                for (package_: PackageDescription in packages) {
                    // Package rows show the summary image; listImage is null, so the bind step
                    // takes the image branch.
                    val dataView = SMADataView(R.layout.list_main_default).apply {
                        image = package_.summary_image_url
                        content = package_.summary
                        listImage = null
                    }

                    // Rows not marked for local launch open this description. It names the in-app
                    // fragment and carries the package, its title and, further below, the SKU
                    // details and bought flag.
                    val description = ViewControllerDescription().apply {
                        action = "fr.solrivo.smartguide.ui.fragment.InAppFragment"
                        descriptions = HashMap()
                        descriptions[resources.getString(R.string.default_title)] = package_.package_title
                        descriptions[resources.getString(R.string.in_app_package)] = package_
                    }

                    //------------------------------------------------------------------------------ InApp part
                    var isPackageInLocal = false
                    var isInApp = false
                    var isInAppBought = false
                    var price: String? = null
                    // At most one product is used per package, because the loop stops at the first
                    // SKU equal to the package's in_app_id.
                    for (details: SkuDetails in skuDetailsList) {
                        if (details.sku == package_.in_app_id) {
                            // A package counts as bought when any purchase from the billing
                            // manager has the same SKU; a null purchase list counts as not bought.
                            isInAppBought = boughtList?.firstOrNull { it.sku == details.sku } != null
                            // An in-app package is launched locally only when it is both bought
                            // and stored locally.
                            isPackageInLocal = isInAppBought && package_.isPackageInLocal

                            price = details.price
                            isInApp = true

                            dataView.set(SKU_IDENTIFIER, details.sku)
                            // The details are stored as a JSON string so that they travel inside
                            // the descriptions map.
                            description.descriptions[resources.getString(R.string.in_app_sku_details)] =
                                Gson().toJson(details)

                            description.descriptions[resources.getString(R.string.in_app_product_bought)] =
                                isInAppBought
                            break
                        }
                    }
                    // A package without a matching product is launched locally whenever it is
                    // stored locally.
                    isPackageInLocal = if (!isInApp && package_.isPackageInLocal) true else isPackageInLocal
                    // An unbought product with price 2,99 € shows that price. A package with no
                    // product that is not local, in a list where some package has an in_app_id,
                    // shows the upper-cased free wording. Anything else gets an empty subtitle,
                    // which hides the label.
                    when {
                        !isInAppBought && price != null -> {
                            dataView.subtitle = price
                        }
                        !isPackageInLocal && !isInApp && hasInApp -> {
                            dataView.subtitle = getString(R.string.WORDING_FREE).uppercase(Locale.getDefault())
                        }
                        else -> {
                            dataView.subtitle = ""
                        }
                    }

                    // With HIDE_IN_APP_TITLE set, the title stays null, so the bind step shows
                    // neither the title nor the overlay.
                    if (!HIDE_IN_APP_TITLE && package_.package_title != null) {
                        dataView.title = package_.package_title
                    }

                    //------------------------------------------------------------------------------ Action part
                    dataView.set(
                        PACKAGE_IDENTIFIER,
                        package_
                    )
                    // This flag chooses the click path: true updates or launches the local
                    // package, false opens the description.
                    dataView.set(
                        JUMP_TO_INAPP_IDENTIFIER,
                        isPackageInLocal
                    )
                    dataView.set("dataViewController", description)

                    // The extras carry the sort= token read by sortKey.
                    dataView.extras = package_.extras

                    packageDataViewList.add(dataView)
                }

                // Built-in rows are rebuilt and the package rows spliced in at the clamped
                // position, in the same way as in initContentViews.
                val listData: ArrayList<SMADataView> = getDataViews()

                if (listData.size < inAppViewControllerPosition) {
                    inAppViewControllerPosition = listData.size
                }
                listData.addAll(inAppViewControllerPosition, packageDataViewList)

                // Both lists are sorted by sort key. sortBy is stable and puts rows with a null
                // key first, in their existing order.
                if (packageDataViewList.size > 1) {
                    packageDataViewList.sortBy { sortKey(it.extras) }
                }
                if (listData.size > 1) {
                    listData.sortBy { sortKey(it.extras) }
                }

                activity?.runOnUiThread {
                    // When the list shows exactly the built-in rows, only the package rows are
                    // inserted, starting at inAppViewControllerPosition; any other case (package
                    // rows already shown) replaces the whole content.
                    if (listView?.getDataViewsSize()!! + packageDataViewList.size == listData.size) {
                        // The package rows are inserted one by one at consecutive indexes,
                        // starting from the splice position.
                        var index: Int = inAppViewControllerPosition
                        for (dataview: SMADataView in packageDataViewList) {
                            listView?.insertData(dataview, index++)
                        }
                        listView?.notifyDataStateChanged()
                    } else {
                        listView?.reloadData(listData)
                    }
                    // Both loading indicators end once the list shows the new rows.
                    swipeRefreshLayout?.isRefreshing = false
                    progressOverlay?.visibility = View.GONE
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------- Snackbar
    private fun displaySnackbar(snackBarText: String?, openAccountSettings: Boolean) {
        // A null text, as for unknown error codes, shows nothing and leaves any earlier snackbar
        // in place.
        if (snackBarText != null) {
            // Indefinite, so it stays until it is dismissed or replaced by another snackbar.
            snackBar = Snackbar.make(
                currentView!!.findViewById(R.id.coordinator_layout),
                snackBarText,
                Snackbar.LENGTH_INDEFINITE
            )

            if (openAccountSettings) {
                snackBar?.setAction(
                    context?.getString(R.string.ANDROID_SETTINGS),
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Opens the system account sync settings in a new task.
                            val intent = Intent(Settings.ACTION_SYNC_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                putExtra(Settings.EXTRA_ACCOUNT_TYPES, "")
                            }
                            startActivity(intent)
                        }
                    })
            } else {
                snackBar?.setAction(
                    context?.getString(R.string.ANDROID_RELOAD),
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Reload restarts the chain from the package list; it does nothing
                            // while the manager is null after onStop.
                            packageListManager?.initPackageList()
                        }
                    })
            }

            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.red))
            snackBar?.setActionTextColor(ContextCompat.getColor(activity!!, R.color.white))
            snackBar?.show()
        }
    }

    private fun hideSnackbar() {
        // Only the most recently made snackbar is referenced, so that is the one dismissed.
        snackBar?.dismiss()
    }

    /**
     * Cancelling an update still launches the package identified by the given guid.
     */
    override fun onUpdateCancel(packageGuid: String) {
        (activity as MainActivity).startLocalApp(packageGuid)
    }

    /**
     * Download progress is not shown on this screen.
     */
    override fun onProgress(
        progressOn100: Int,
        packageFile: File?,
        status: PackageStatus?
    ) {
    }

    /**
     * Purchase results need no handling here; the list is rebuilt from the product-detail
     * callbacks instead.
     */
    override fun onPurchasesSuccess(purchases: List<Purchase>) {
    }

    override fun onPurchasesCanceled() {
    }

    override fun onPurchasesError(errorCode: Int?) {
    }
}
