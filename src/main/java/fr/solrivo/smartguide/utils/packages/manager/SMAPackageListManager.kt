/*
 * Loads a list of downloadable packages and reports the outcome to SMAPackageListener through
 * onStateChanged. A success or error state is reported on every path. When AppDescription has a
 * two-step URL and the device is online, the list is fetched over HTTP and this class receives the
 * answer as its own OkHttp Callback. The parsed list is cached as JSON under
 * "packageListPreference" in SharedPref. Otherwise the outcome depends only on whether packages
 * are already stored locally. Later reads (cleanPackages, both getPackageDescriptionList
 * overloads, getInAppIds) rebuild the list from that cached JSON, not from the network. The dialog
 * methods chain: the confirmation dialog opens the download dialog, and the language dialog hands
 * the chosen language to LanguageSelectionListener.
 */
package fr.solrivo.smartguide.utils.packages.manager

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.config.PackageDescriptionList
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.utils.DialogDownload
import fr.solrivo.smartguide.utils.SharedPref
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Passes itself as the Callback to startGETRequest, so onFailure and onResponse below receive the
 * result of the request started in initPackageList.
 */
class SMAPackageListManager(private var activityContext: Activity, private var appSession: AppSession, private var assetManager: SMAAssetManager, private var packageListener: SMAPackageListener, private var languageSelectionListener: LanguageSelectionListener?, private var downloadListener: DialogDownload.DialogDownloadListener) : SMAPackageManager(activityContext, true), Callback {
    /**
     * Holds the last download dialog built by startDialogDownloadPackage; each call replaces it
     * with a new instance.
     */
    private var dialogDownload: DialogDownload? = null

    /**
     * Each state maps to one listener call in onStateChanged.
     */
    enum class PackageListState {
        ERROR_CONNEXION, SUCCESS_PACKAGES, ERROR_PACKAGES
    }

    /**
     * Last parsed package list, with isPackageInLocal flags set. onResponse, cleanPackages and
     * both getPackageDescriptionList overloads overwrite it.
     */
    private var remotePackageDescriptionList: PackageDescriptionList? = null


    /**
     * ERROR_CONNEXION becomes onError(1), ERROR_PACKAGES becomes onError(2) and SUCCESS_PACKAGES
     * becomes onSuccess(), so listeners tell the two errors apart only by that number.
     */
    private fun onStateChanged(state: PackageListState) {
        when (state) {
            PackageListState.ERROR_CONNEXION -> packageListener!!.onError(1)
            PackageListState.ERROR_PACKAGES -> packageListener!!.onError(2)
            PackageListState.SUCCESS_PACKAGES -> packageListener!!.onSuccess()
            else -> {
            }
        }
    }

    // -------------------- PACKAGE LIST -------------------- //
    /**
     * Initiate the list of packages
     */
    fun initPackageList() {
        // Without a two-step URL nothing is fetched: any stored package counts as success, and
        // none counts as a connection error.
        if (AppDescription.instance?.two_steps_url != null) {
            if (Utils.isOnline(context)) {
                // Returns before any outcome is known; the listener is notified later from
                // onFailure or onResponse.
                startGETRequest(AppDescription.instance?.two_steps_url, this)
            } else {
                // Offline but with at least one stored package, the app still reports success,
                // using the local packages and the previously cached list. A null or empty local
                // list reports ERROR_CONNEXION.
                val localPackages = packageList()
                if (localPackages != null && localPackages.size > 0) {
                    onStateChanged(PackageListState.SUCCESS_PACKAGES)
                } else {
                    onStateChanged(PackageListState.ERROR_CONNEXION)
                }
            }
        } else {
            val localPackages = packageList()
            if (localPackages != null && localPackages.size > 0) {
                onStateChanged(PackageListState.SUCCESS_PACKAGES)
            } else {
                onStateChanged(PackageListState.ERROR_CONNEXION)
            }
        }
    }

    // ----------Callback----------
    override fun onFailure(call: Call, e: IOException) {
        // A failed request (IOException) is reported as ERROR_PACKAGES (code 2), not as a
        // connection error.
        onStateChanged(PackageListState.ERROR_PACKAGES)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // OkHttp's string() reads the whole body and closes it, so the body must not be read
            // again after this line.
            remotePackageDescriptionList = Utils.parseJsonString(response.body()!!.string(), PackageDescriptionList::class.java) as PackageDescriptionList?
            // A body that is no package list is reported like a failed request.
            if (remotePackageDescriptionList == null) {
                onStateChanged(PackageListState.ERROR_PACKAGES)
                return
            }
            // Only entries for the app language are flagged. An entry counts as local when any
            // stored package has the same guid, whatever its version; the break stops at the first
            // match.
            if (remotePackageDescriptionList!!.getLanguagePackages(AppDescription.instance?.language) != null) {
                val localDescription = simpleLocalPackageDescriptionList
                for (packageDescription in remotePackageDescriptionList!!.getLanguagePackages(AppDescription.instance?.language)) {
                    for (localPackageDescription in localDescription) {
                        if (localPackageDescription.guid == packageDescription.guid) {
                            packageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
            }
            // The whole list is cached, every language included, along with the flags just set.
            // The getters below read this key instead of the network.
            SharedPref.write("packageListPreference", Gson().toJson(remotePackageDescriptionList))
            onStateChanged(PackageListState.SUCCESS_PACKAGES)
        } else {
            // The body is never read on this path, so the response is closed here to release it.
            response.close()
            onStateChanged(PackageListState.ERROR_PACKAGES)
        }
    }

    /**
     * Clean older packages
     */
    fun cleanPackages() {
        // With no cached list, nothing is deleted.
        val packageListJson = SharedPref.read("packageListPreference", null)
        if (packageListJson != null) {
            remotePackageDescriptionList = Gson().fromJson(packageListJson, PackageDescriptionList::class.java)
            if (remotePackageDescriptionList != null) {
                val localDescriptionList = simpleLocalPackageDescriptionList
                val packagesToKeep: MutableList<String> = ArrayList()
                // For each cached package in every language, this gathers the stored copies with
                // the same guid. Only the copy whose package_date sorts highest is kept. For
                // example, with two stored copies A and B of one guid, where B's date sorts
                // higher, only B's package_unique_id goes into packagesToKeep.
                for (packageDescription in remotePackageDescriptionList!!.packages) {
                    val singlePackageDescription: MutableList<PackageDescription> = ArrayList()
                    for (localPackageDescription in localDescriptionList) {
                        if (localPackageDescription.guid == packageDescription.guid) {
                            singlePackageDescription.add(localPackageDescription)
                        }
                    }
                    if (singlePackageDescription.size > 0) {
                        packagesToKeep.add(singlePackageDescription.sortedByDescending { it.package_date }[0].package_unique_id)
                    }
                }
                // Stored packages whose guid is absent from the cached list get no entry in
                // packagesToKeep, and neither do older copies of a listed guid.
                deleteAllPackages(packagesToKeep)
            }
        }
    }

    // -------------------- DIALOG -------------------- //
    /**
     * Show language selection dialog
     */
    fun startDialogLanguage(packageDescriptionList: PackageDescriptionList?) {
        // Builds one row per distinct language. The row id is the package_id of the first package
        // seen in that language.
        val dataViews: MutableList<SMADataView?> = ArrayList()
        if (packageDescriptionList != null) {
            for (packageDescription in packageDescriptionList.packages) {
                var addValue = true
                // Checks each new package against the rows built so far. For packages in fr, en,
                // fr this yields two rows, fr and en, and the fr row keeps the first fr package's
                // id.
                for (data in dataViews) {
                    if (data!!.title == packageDescription.language) {
                        addValue = false
                        break
                    }
                }
                if (addValue) {
                    val data = SMADataView(R.layout.list_row_menu)
                    data.id = packageDescription.package_id
                    data.title = packageDescription.language
                    dataViews.add(data)
                }
            }
            // The dialog cannot be dismissed by back or an outside touch, so the user must pick a
            // language.
            SMADialog(activityContext) //
                    .cancelable(false) //
                    .cancelableOnTouchOutside(false) //
                    .setCustomlayout(R.layout.dialog_language_choice, object : SMADialogListener {
                        override fun onCreate(dialog: Dialog) {
                            val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
                            dialogTitle.text = activityContext.getString(R.string.PACKAGE_LANGUAGE_CHOICE)
                            val listview = dialog.findViewById<SMAListView>(R.id.list)
                            listview.initData(1, dataViews, object : SMAListListener {
                                override fun onBindViewHolder(view: View, data: SMADataView) {
                                    val title = view.findViewById<TextView>(R.id.row_title)
                                    // If Utils.getString gives a label for the language string it
                                    // is shown; when it returns null, the raw language string is
                                    // displayed.
                                    if (Utils.getString(activityContext, data.title) != null) {
                                        title.text = Utils.getString(activityContext, data.title)
                                    } else {
                                        title.text = data.title
                                    }
                                    view.background = assetManager.stateListDrawable //
                                            .pressed("#cccccc") //
                                            .focused("#cccccc") //
                                            .inverse("#ffffff")
                                    view.setOnClickListener {
                                        // The listener is optional; the dialog closes after a tap
                                        // whether or not one is set.
                                        if (languageSelectionListener != null) languageSelectionListener!!.onLanguageSelected(data.title)
                                        dialog.cancel()
                                    }
                                }
                            })
                        }
                    }).show()
        } else {
            // A null list shows no dialog and is reported as ERROR_PACKAGES (code 2).
            onStateChanged(PackageListState.ERROR_PACKAGES)
        }
    }

    /**
     * Show downloader launch dialog
     */
    fun startDialogConfirmation(confirmationMessage: String, url: String, packageId: String, packageGuid: String, update: Boolean) {
        // Offline, no dialog is shown and ERROR_CONNEXION (code 1) is reported instead.
        if (Utils.isOnline(context)) {
            val dialog = SMADialog(activityContext)
            dialog.cancelableOnTouchOutside(false)
            dialog.setCustomlayout(R.layout.dialog_2_buttons, object : SMADialogListener {
                override fun onCreate(dialog: Dialog) {
                    val background = dialog.findViewById<LinearLayout>(R.id.dialog_background)
                    background.background = assetManager.getColorDrawable(appSession!!.BACKGROUND_DIALOG_BACKGROUND)
                    val message = dialog.findViewById<TextView>(R.id.dialog_message)
                    message.text = confirmationMessage
                    message.typeface = assetManager.getTypeFace(appSession!!.FONT_DIALOG_TEXT)
                    message.setTextColor(Color.parseColor(appSession!!.COLOR_DIALOG_TEXT))

                    // Cancel button
                    val buttonLeft = dialog.findViewById<Button>(R.id.dialog_button_left)
                    // In update mode the left button reads "No" and tells the listener the update
                    // of packageGuid was declined. Otherwise it only closes the dialog.
                    if (update) {
                        buttonLeft.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                packageListener!!.onUpdateCancel(packageGuid)
                                dialog.cancel()
                            }
                        })
                        buttonLeft.text = context!!.getString(R.string.WORDING_NO)
                    } else {
                        buttonLeft.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dialog.cancel()
                            }
                        })
                        buttonLeft.text = context!!.getString(R.string.WORDING_CANCEL)
                    }
                    buttonLeft.setTextColor(assetManager.stateListColor //
                            .selected(appSession!!.COLOR_DIALOG_BUTTON_TEXT_SELECTED) //
                            .inverse(appSession!!.COLOR_DIALOG_BUTTON_TEXT))

                    // Download button
                    val buttonRight = dialog.findViewById<Button>(R.id.dialog_button_right)
                    // Confirming opens the download dialog with the url and packageId before
                    // closing this one. packageId is passed as DialogDownload's package name.
                    buttonRight.setOnClickListener {
                        startDialogDownloadPackage(url, packageId)
                        dialog.cancel()
                    }
                    buttonRight.text = context!!.getString(R.string.WORDING_OK)
                    buttonRight.setTextColor(assetManager.stateListColor //
                            .selected(appSession!!.COLOR_DIALOG_BUTTON_TEXT_SELECTED) //
                            .inverse(appSession!!.COLOR_DIALOG_BUTTON_TEXT))
                }
            })
            dialog.show()
        } else {
            onStateChanged(PackageListState.ERROR_CONNEXION)
        }
    }

    /**
     * Show downloader dialog
     */
    fun startDialogDownloadPackage(url: String, packageName: String) {
        // All colour and font fields are copied from the session before show() is called. The
        // download outcome goes to the downloadListener supplied at construction.
        dialogDownload = DialogDownload(context!!, url, assetManager!!, packageName)
        dialogDownload!!.COLOR_TEXT = appSession!!.COLOR_DIALOG_TEXT
        dialogDownload!!.FONT_TEXT = appSession!!.FONT_DIALOG_TEXT
        dialogDownload!!.MAIN_COLOR = appSession!!.COLOR_DIALOG_BUTTON_TEXT
        dialogDownload!!.MAIN_COLOR_SELECTED = appSession!!.COLOR_DIALOG_BUTTON_TEXT_SELECTED
        dialogDownload!!.PROGRESS_COLOR_FINISHED = appSession!!.COLOR_DIALOG_FINISHED_PROGRESS
        dialogDownload!!.PROGRESS_COLOR_UNFINISHED = appSession!!.COLOR_DIALOG_UNFINISHED_PROGRESS
        dialogDownload!!.setDialogDownloadListener(downloadListener)
        dialogDownload!!.show()
    }

    /**
     * Re-parses the cached JSON on every call, replacing remotePackageDescriptionList with fresh
     * flags. Returns null when nothing has been cached. Only app-language entries get
     * isPackageInLocal set.
     */
    fun getPackageDescriptionList(): PackageDescriptionList? {
        val packageListJson = SharedPref.read("packageListPreference", null)
        if (packageListJson != null) {
            remotePackageDescriptionList = Gson().fromJson(packageListJson, PackageDescriptionList::class.java)
            if (remotePackageDescriptionList!!.getLanguagePackages(AppDescription.instance?.language) != null) {
                val localPackages = simpleLocalPackageDescriptionList
                for (packageDescription in remotePackageDescriptionList!!.getLanguagePackages(AppDescription.instance?.language)) {
                    for (localPackageDescription in localPackages) {
                        if (localPackageDescription.guid == packageDescription.guid) {
                            packageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
            }
        } else {
            remotePackageDescriptionList = null
        }
        return remotePackageDescriptionList
    }

    /**
     * Returns only the entries for lang, flagged against stored packages. Returns null when
     * nothing is cached, or when the cache has no entries for lang; in that case the field is also
     * cleared.
     */
    fun getPackageDescriptionList(lang: String): List<PackageDescription>? {
        val packageListJson = SharedPref.read("packageListPreference", null)
        if (packageListJson != null) {
            remotePackageDescriptionList = Gson().fromJson(packageListJson, PackageDescriptionList::class.java)
            if (remotePackageDescriptionList!!.getLanguagePackages(lang) != null) {
                val localPackages = simpleLocalPackageDescriptionList
                for (packageDescription in remotePackageDescriptionList!!.getLanguagePackages(lang)) {
                    for (localPackageDescription in localPackages) {
                        if (localPackageDescription.guid == packageDescription.guid) {
                            packageDescription.isPackageInLocal = true
                            break
                        }
                    }
                }
                return remotePackageDescriptionList!!.getLanguagePackages(lang)
            } else {
                remotePackageDescriptionList = null
            }
        }
        return null
    }

    /**
     * Check if new package is available or not
     *
     * @return true if an update is available
     */
    fun isUpdateNeeded(currentPackage: PackageDescription): Boolean {
        // If this exact package_unique_id is already stored, the current version is present, so no
        // update is reported.
        val localPackages = packageList()
        for (localPackage in localPackages) {
            if (localPackage == currentPackage.package_unique_id) {
                return false
            }
        }
        // Reached only when that exact version is missing. For example, if unique id "v2" is not
        // stored but a local description with the same guid is flagged, the result is true.
        val localDescription = simpleLocalPackageDescriptionList
        // Otherwise an update is reported when a local description of the given package's guid is
        // flagged as present locally.
        for (packageDescription in localDescription) {
            if (packageDescription.isPackageInLocal && packageDescription.guid == currentPackage.guid) {
                return true
            }
        }
        return false
    }

    /**
     * Each call of the overload parses the cache again, so this reads it twice. The result is an
     * empty list when lang has no entries, and it may contain null in_app_id values.
     */
    fun getInAppIds(lang: String): List<String?> {
        val inAppIds: MutableList<String?> = ArrayList()
        if (getPackageDescriptionList(lang) != null) {
            for (pd in getPackageDescriptionList(lang)!!) {
                inAppIds.add(pd.in_app_id)
            }
        }
        return inAppIds
    }

    /**
     * Receives the title of the tapped row, which is the package's language string.
     */
    interface LanguageSelectionListener {
        fun onLanguageSelected(lang: String)
    }
}
