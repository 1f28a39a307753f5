/*
 * Shows a non-cancelable dialog listing the languages from AppDescription and, when a row is
 * tapped, starts a new app session for that language from files in the asset root. getDataViews
 * fills the list, each row's click calls launchLocalisedApp, and that method appends the new
 * session to MainApp.appSessionList and reports its index through EmbeddedApplicationInterface.
 * languageDialog is shared between dialog creation and launch so the dialog can be closed once a
 * session exists. The activity passed in must be a BaseActivity, because the launch casts to it to
 * update the language.
 */
package fr.solrivo.smartguide.utils

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListListener
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import java.io.IOException

class EmbeddedApplicationManager(private val activityContext: Activity, private val appSession: AppSession, private val assetManager: SMAAssetManager, private val embeddedApplicationInterface: EmbeddedApplicationInterface) {

	/**
	 * Set when the dialog is created and dismissed after a successful launch; stays null until
	 * showLanguageDialog has built a dialog.
	 */
	var languageDialog : Dialog? = null

	fun showLanguageDialog() {
		SMADialog(activityContext).cancelable(false).cancelableOnTouchOutside(false).setCustomlayout(R.layout.dialog_language_choice, object :
			SMADialogListener {
			override fun onCreate(dialog: Dialog) {
				// Dismissing any earlier dialog before replacing the reference leaves only one
				// language dialog open across repeated calls.
				languageDialog?.dismiss()
				languageDialog = dialog
				languageDialog?.findViewById<TextView?>(R.id.dialog_title)?.text = activityContext.getString(R.string.PACKAGE_LANGUAGE_CHOICE)

				languageDialog?.findViewById<SMAListView>(R.id.list)?.initData(1, getDataViews(), object:
					SMAListListener {
					override fun onBindViewHolder(view: View, dataView: SMADataView) {
						val title = view.findViewById<TextView>(R.id.row_title)
						// The title is first passed through Utils.getString; when that returns
						// null the raw language value from the list is shown instead.
						if (null != Utils.getString(activityContext, dataView.title))
							title.text = Utils.getString(activityContext, dataView.title)
						else
							title.text = dataView.title

						view.background = assetManager.stateListDrawable.pressed("#cccccc").focused("#cccccc").inverse(
							"#ffffff")

						view.setOnClickListener(object: View.OnClickListener {
							override fun onClick(view: View?) {
								launchLocalisedApp(dataView.title)
							}
						})
					}
				})
			}
		}).show()
	}

	internal fun launchLocalisedApp(selectedLanguage: String) {
		try {
			val languages = activityContext.assets.list("")
			if (null != languages && languages.isNotEmpty()) {
				// Both files are matched by name prefix, so for "fr" the first listed asset
				// starting with "app_structure_fr" is used, whatever follows the prefix.
				val appStructureFile = languages.firstOrNull{ e -> e.startsWith("app_structure_$selectedLanguage")}
				val contentRessource = languages.firstOrNull{ e -> e.startsWith("app_content_$selectedLanguage")}
				if (null != appStructureFile && null != contentRessource) {
					(activityContext as BaseActivity).updateLanguage(selectedLanguage)
					// Computed before the add, so with two sessions already listed the new one
					// gets index 3.
					val newSessionIdx = MainApp.appSessionList.size + 1
					val app = MainApp.getNewSession(newSessionIdx, "", 1, activityContext, appStructureFile, contentRessource)
					MainApp.appSessionList.add(app)
					embeddedApplicationInterface.onLocalisedAppCreated(newSessionIdx)

					languageDialog?.dismiss()
				}
				else
					Toast.makeText(activityContext, activityContext.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT), Toast.LENGTH_LONG).show()
			}
		} catch (exception: IOException) {
			exception.printStackTrace()
		}
	}

	interface EmbeddedApplicationInterface {
		fun onLocalisedAppCreated(newAppSessionIdx: Int)
	}


	internal fun getDataViews(): ArrayList<SMADataView> {
		val views = ArrayList<SMADataView>()
		// Each language string becomes one row with the menu row layout, in the order of
		// languageList.
		AppDescription.getInstance()?.languageList!!.forEach { e ->
			val dataView = SMADataView(R.layout.list_row_menu)
			dataView.title = e
			views.add(dataView)
		}
		return views
	}

}
