/*
 * Hosts the app's navigation. onCreate picks a layout and navigation graph from AppStructure's
 * action, then sets up geofences, the toolbar and beacon scanning, and registers a destination
 * listener that refreshes the title, the right action button and the home button after each
 * navigation. replaceFragment maps a view controller's action to a global navigation action id,
 * sets orientation and animations, and navigates with extras that the listener later reads back.
 * When isInSitu is set, the activity pins itself, keeps the screen on and goes immersive, and a
 * battery receiver switches to BatteryActivity while charging. The fields currentDestination,
 * viewController, isInApp and isInBurgerFragment are written by onCreate and the listener, and
 * read by onBackPressed and setHomeButton.
 */
package fr.solrivo.smartguide.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory
import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.sdk.BeaconManager

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.Constants
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.ui.components.burger.SMABurgerManager
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.ActionFinder
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.billing.BillingManager
import fr.solrivo.smartguide.utils.geofence.GeofenceManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation
import fr.solrivo.smartguide.widgetcontroller.text.SwitchTitleView
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle

import java.util.Date

class MainActivity : BaseActivity(){
    override fun initDesign() {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The !! requires AppDescription to be loaded, because a null instance throws here.
        // Immersive flags are dropped by the system when the bars are revealed, so they are set
        // again on each focus gain.
        if(AppDescription.getInstance()?.isInSitu!! && hasFocus) {
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onResume() {
        super.onResume()

        if(AppDescription.getInstance()?.isInSitu!!) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Screen pinning together with keep-screen-on holds the device on this activity while
            // isInSitu is set.
            startLockTask()
            // Register power connection handler to show the battery screen when charging
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires at once with the
            // current state. If the device is already charging when the activity resumes, it goes
            // straight to the battery screen.
            registerReceiver(powerConnectionBroadcastReceiver, ifilter)
        }
    }

    override fun onPause() {
        super.onPause()

        beaconManager?.disconnect()
        // Cleared together with the disconnect, so any code that reads the flag sees no scan
        // running after a pause.
        oldSdkBeaconScanStarted = false

        // Unregistering a receiver that was never registered throws, so this condition has to
        // match the one in onResume.
        if(AppDescription.getInstance()?.isInSitu!!) {
            unregisterReceiver(powerConnectionBroadcastReceiver)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp()
    }

    override fun onBackPressed() {
        // A session opened through startNewApp (isInApp) that is on a root destination does not
        // pop. It reloads the default JSON singletons from assets and restarts MainActivity.
        if ((isInApp && (currentDestination?.id == R.id.MainListFragment || currentDestination?.id == R.id.PagerTabFragment))){
            // restore default content
            AppContent.setInstance(Utils.parseJson(appContentAssetsFileName, AppContent::class.java, assetManager) as AppContent)
            // All three singletons are restored before the new activity starts, because its
            // onCreate reads AppStructure's action and AppContent's POIs and beacons.
            AppDescription.setInstance(Utils.parseJson(appDescriptionAssetsFileName, AppDescription::class.java, assetManager) as AppDescription)
            AppStructure.setInstance(Utils.parseJson(appStructureAssetsFileName, AppStructure::class.java, assetManager) as AppStructure)

            val extras = Bundle()
            startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity", extras, 0, true)
            return
        }

        //si je ne suis dans un burger fragment et que je suis sur un nouveau fragment alors je ne dois pas etre autorisé à quitter l'application par backpress.
        if(!isInBurgerFragment && (viewController != null || isInApp)) {
            // Outside the burger's top-level fragments, when a view controller or an in-app
            // session is present and the destination is not a root list or pager tab (or none is
            // known yet), back pops normally.
            if (currentDestination == null || (currentDestination?.id != R.id.MainListFragment && currentDestination?.id != R.id.PagerTabFragment)) {
                super.onBackPressed()
                return
            }
            if (isInApp) {
                super.onBackPressed()
                return
            }
        }

        // Back leaves the activity only on a second press within the window armed below.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        // Example: the first press shows the toast and sets the flag. A second press within 2000
        // ms reaches super.onBackPressed. After 2000 ms the posted runnable clears the flag, so
        // the next press only shows the toast again.
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show()

        // The no-argument Handler uses the current thread's looper, here the main thread, so the
        // flag is reset on the UI thread.
        Handler().postDelayed( { doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun openBurgerMenu() {
        super.openBurgerMenu()
        // drawerLayout is only assigned for the burger layout, so in other layouts this only runs
        // the base behaviour.
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    var oldSdkBeaconScanStarted = false
    override fun onDestroy() {
        super.onDestroy()
        // Stops every handler collected through addProximityObserver and empties the list, so no
        // proximity callback reaches a destroyed activity.
        for (proximityObserver in proximityObservers) {
            proximityObserver.stop()
        }
        proximityObservers.clear()
    }

    /**
     * Navigates to the fragment for a view controller. addToHistory false replaces the current
     * back stack entry instead of pushing on top of it.
     */
    fun replaceFragment(viewController: ViewControllerDescription, restrictedTourPOI: RestrictedTourPOI?, animation:  FragmentAnimation?, addToHistory: Boolean) {
        val extras = Bundle()
        // Example: an action "a.b.ListFragment" gives lastAction "ListFragment". ActionFinder may
        // map it to another dotted name, whose last segment is then used; otherwise lastAction is
        // kept.
        val lastAction = viewController.action.split(".").last()
        val underScoreAction = ActionFinder.getInstance()?.getAction(lastAction)?.split(".")?.last() ?: lastAction
        // Looks up a navigation action named like "action_global_ListFragment". getIdentifier
        // returns 0 when no such id exists, which selects the error dialog below.
        val actionId = resources.getIdentifier("action_global_$underScoreAction", "id", packageName)

        if(actionId != 0) {
            // Orientation is requested before navigating, so the new fragment starts in the right
            // orientation.
            initOrientation(underScoreAction)

            extras.putSerializable("extra_view_controller", viewController)
            // The extras carry the view controller and session index. The destination listener in
            // onCreate reads "extra_view_controller" back from the arguments.
            extras.putInt("extra_app_session_idx", getSessionIdx())
            if (restrictedTourPOI != null) {
                extras.putSerializable("extra_restricted_tour_poi", restrictedTourPOI)
            }

            // Définition des animations possibles sur le changement de fragment
            val options = NavOptions.Builder()
            // A null animation gets the same slide animations as SLIDE_RIGHT. NULL sets none.
            if(animation != null) {
                when (animation) {
                    FragmentAnimation.NULL -> {
                    }
                    FragmentAnimation.FADE -> {
                        // FADE and FLIP use animator resources, SLIDE_RIGHT uses view animation
                        // resources. Each sets the same pair for pop, so going back plays the
                        // matching animation.
                        options.setEnterAnim(R.animator.enter_fade_in)
                        options.setExitAnim(R.animator.exit_fade_out)
                        options.setPopEnterAnim(R.animator.enter_fade_in)
                        options.setPopExitAnim(R.animator.exit_fade_out)
                    }
                    FragmentAnimation.SLIDE_RIGHT -> {
                        options.setEnterAnim(R.anim.enter_fragment)
                        options.setExitAnim(R.anim.exit_fragment)
                        options.setPopEnterAnim(R.anim.pop_enter)
                        options.setPopExitAnim(R.anim.pop_exit)
                    }
                    FragmentAnimation.FLIP -> {
                        options.setEnterAnim(R.animator.card_flip_right_in)
                        options.setExitAnim(R.animator.card_flip_right_out)
                        options.setPopEnterAnim(R.animator.card_flip_right_in)
                        options.setPopExitAnim(R.animator.card_flip_right_out)
                    }
                    else -> {
                        // Any other enum value falls back to the slide animations.
                        options.setEnterAnim(R.anim.enter_fragment)
                        options.setExitAnim(R.anim.exit_fragment)
                        options.setPopEnterAnim(R.anim.pop_enter)
                        options.setPopExitAnim(R.anim.pop_exit)
                    }
                }
            }else{
                options.setEnterAnim(R.anim.enter_fragment)
                options.setExitAnim(R.anim.exit_fragment)
                options.setPopEnterAnim(R.anim.pop_enter)
                options.setPopExitAnim(R.anim.pop_exit)
            }
            // Pops the current entry first, so the destination takes its place in the back stack.
            // onCreate uses this for the burger's first fragment to replace the graph's start
            // destination.
            if(!addToHistory){navController?.popBackStack()}
            navController?.navigate(actionId, extras, options.build())
        } else {
            // Unknown actions never navigate. A one-button dialog names the missing action
            // instead.
            SMADialog(this)
                .setCustomlayout(R.layout.dialog_1_button, object : SMADialogListener {
                    override fun onCreate(dialog: Dialog) {
                        (dialog.findViewById<View>(R.id.dialog_message) as TextView).text = getString(R.string.VIEWCONTROLLER_NOT_EXISTS, underScoreAction)
                        (dialog.findViewById<View>(R.id.dialog_button) as Button).setText(R.string.WORDING_OK)
                        (dialog.findViewById<View>(R.id.dialog_button) as Button).setOnClickListener(
                            DialogDismissListener(dialog)
                        )
                    }
                })
                .show()
        }
    }

    fun replaceFragment(viewController: ViewControllerDescription, restrictedTourPOI: RestrictedTourPOI?, animation: FragmentAnimation) {
        // Same navigation with history kept.
        replaceFragment(viewController, restrictedTourPOI, animation, true)
    }

    fun replaceFragment(viewController: ViewControllerDescription, restrictedTourPOI: RestrictedTourPOI) {
        // Uses the default slide animation and keeps history.
        replaceFragment(viewController, restrictedTourPOI, null, true)
    }

    fun replaceFragment(viewController: ViewControllerDescription) {
        replaceFragment(viewController, null, null, true)
    }

    /**
     * Media, web and map fragments follow AppStructure's orientation: 0 gives user rotation, 1
     * gives portrait, and any other value gives landscape. A missing AppStructure compares unequal
     * to both, so it also gives landscape. Every other fragment is forced to portrait.
     */
    private fun initOrientation(underScoreAction: String){
        if (underScoreAction.equals("WebViewFragment") || underScoreAction.equals("VideoFragment") || underScoreAction.equals("MapboxFragment")
            || underScoreAction.equals("MapFragment") || underScoreAction.equals("MapGPSFragment") || underScoreAction.equals("MapBeaconFragment")
            || underScoreAction.equals("POIFullScreenFragment") || underScoreAction.equals("POIWebViewFragment") || underScoreAction.equals("POIVideoFragment")) {
            if (AppStructure.getInstance()?.orientation == 0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            } else if (AppStructure.getInstance()?.orientation == 1) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Title precedence: an explicit title, then the view controller's own title, then the app
     * structure title.
     */
    fun setToolbarTitle(viewController: ViewControllerDescription?, title: String?) {
        if (title != null) {
            switchTitleView?.setTitle(DataTitle(title, 0, 0))
        } else if (viewController != null) {
            if (viewController.action != "FlipFragment") {
                // For FlipFragment the toolbar keeps whatever title it already shows.
                switchTitleView?.setTitle(DataTitle(viewController.getTitle(applicationContext), 0, 0))
            }
        } else {
            switchTitleView?.setTitle(DataTitle(AppStructure.getInstance()?.title, 0, 0))
        }
    }

    /**
     * Chooses the left toolbar button from the destination and the burger and in-app state. The
     * listener in onCreate calls this after updating isInBurgerFragment.
     */
    private fun setHomeButton(destination: NavDestination){
        if (!(destination.id == R.id.MainListFragment || destination.id == R.id.PagerTabFragment)) {

            // A top-level burger fragment shows a tinted burger icon that opens the drawer. Deeper
            // fragments get a back arrow that runs the back logic above.
            if (isInBurgerFragment) {
                if (assetManager.getDrawable("ic_burger.png") != null) {
                    btnHome?.setImageDrawable(assetManager.getDrawable("ic_burger.png")?.filter(appSession.COLOR_TINT_ICON)?.density(5))
                }
                btnHome?.setOnClickListener { openBurgerMenu() }
                btnHome?.visibility = View.VISIBLE
            } else {
                if (assetManager.getDrawable("ic_back.png") != null) {
                    btnHome?.setImageDrawable(assetManager.getDrawable("ic_back.png")?.density(5))
                }
                btnHome?.setOnClickListener {onBackPressed()}
                btnHome?.visibility = View.VISIBLE
            }

        } else {
            // Gérer l'affichage d'une home section personnalisée
            if (isInApp && assetManager.getDrawable("ic_home.png") != null){
                btnHome?.setImageDrawable(assetManager.getDrawable("ic_home.png")?.density(5))
                btnHome?.setOnClickListener { onBackPressed() }
                btnHome?.visibility = View.VISIBLE
            }else{
                // INVISIBLE hides the button but keeps its layout space.
                btnHome?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Shows the right toolbar button only when both an icon file and a click listener are given;
     * otherwise the button is hidden, made unclickable and its image cleared.
     */
    private fun initActionButton(iconFilename: String?, onActionClickListener: View.OnClickListener?) {
        btnAction = findViewById(R.id.btn_action)
        if (btnAction != null) {
            if (iconFilename != null && onActionClickListener != null) {
                btnAction?.isClickable = true
                btnAction?.visibility = View.VISIBLE

                // Pressed, focused and selected states use the selected tint; the normal state
                // uses the nav bar background.
                btnAction?.background = assetManager.getStateListDrawable().pressed(appSession.COLOR_TINT_SELECTED).focused(appSession.COLOR_TINT_SELECTED).selected(appSession.COLOR_TINT_SELECTED).inverse(appSession.BACKGROUND_NAVBAR)

                btnAction?.setImageDrawable(assetManager.getDrawable(iconFilename))
                btnAction?.scaleType = ImageView.ScaleType.FIT_CENTER
                btnAction?.setOnClickListener(onActionClickListener)

            } else {
                btnAction?.visibility = View.INVISIBLE
                btnAction?.isClickable = false
                btnAction?.setImageDrawable(null)
            }
        }
    }

    /**
     * Turns a view controller's right action into a toolbar button that navigates to it through
     * replaceFragment. A missing view or missing right action hides the button.
     */
    fun initActionButton(rightActionViewController: ViewControllerDescription?) {
        btnAction = findViewById(R.id.btn_action)
        if (btnAction != null && rightActionViewController != null) {
            initActionButton(rightActionViewController.getIconFile(this), View.OnClickListener {
                replaceFragment(rightActionViewController)
            })
        } else {
            btnAction?.visibility = View.INVISIBLE
            btnAction?.isClickable = false
            btnAction?.setImageDrawable(null)
        }
    }

    /**
     * Builds the toolbar from session styling. Run from onCreate after isPagerTab is set, because
     * the title step depends on it.
     */
    private fun initToolbar() {
        // La toolbar
        toolbar = findViewById(R.id.toolbar)
        switchTitleView = toolbar?.findViewById(R.id.title)

        btnHome = findViewById(R.id.btn_home) as ImageButton?
        if (btnHome != null) {
            btnHome?.background = assetManager.getStateListDrawable().pressed(appSession.COLOR_TINT_SELECTED).focused(appSession.COLOR_TINT_SELECTED).selected(appSession.COLOR_TINT_SELECTED).inverse(appSession.BACKGROUND_NAVBAR)
            if (assetManager.getDrawable("ic_back.png") != null) {
                btnHome?.setImageDrawable(assetManager.getDrawable("ic_back.png")?.density(5))
            }
            btnHome?.scaleType =  ImageView.ScaleType.FIT_CENTER
            // The default home action runs the back logic until setHomeButton replaces it on the
            // first destination change.
            btnHome?.setOnClickListener { onBackPressed() }
        }

        // BACKGROUND_NAVBAR holds either a "#" colour or an image file name.
        if (appSession.BACKGROUND_NAVBAR.startsWith("#")) {
            toolbar?.background = assetManager.getColorDrawable(appSession.BACKGROUND_NAVBAR)
        }else{
            // Image background: first part of the file name, suffixed with the orientation
            val baseName = appSession.BACKGROUND_NAVBAR.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            // The orientation is read once here, so the background matches the orientation in
            // effect when the toolbar is built.
            var filename = baseName + "_" +if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape.png" else "portrait.png"

            toolbar?.background = assetManager.getDrawable(filename)
        }

        if (switchTitleView != null) {
            switchTitleView?.initData(assetManager)
            switchTitleView?.TITLE_SWITCH_TEXT_COLOR = appSession.COLOR_TITLE
            switchTitleView?.TITLE_SWITCH_TEXT_FONT = appSession.FONT_TITLE
            switchTitleView?.DROP_DOWN_TITLE_COLOR = appSession.COLOR_DROP_DOWN_TITLE
            switchTitleView?.BACKGROUND_DROPDOWN_COLOR = appSession.COLOR_BACKGROUND_DROP_DOWN_TITLE
            switchTitleView?.DROP_DOWN_COLOR_DIVIDER = appSession.COLOR_DIVIDER_DROP_DOWN
            switchTitleView?.DROP_DOWN_COLOR_VALIDATE = appSession.COLOR_DROP_DOWN_VALIDATE
            switchTitleView?.COLOR_SPINNER_ON_OFF = appSession.COLOR_SPINNER_ON_OFF
            // The title size starts from a base of 16 and is corrected by Utils against the app
            // structure.
            switchTitleView?.TITLE_FONT_SIZE = Utils.getCorrectedTitleFontSize(16, AppStructure.getInstance()).toDouble()

            // In a pager tab the fragment sets the title itself.
            if (!isPagerTab) { // in case of pagerTab, the Fragment defines  the title
                switchTitleView?.setTitle(DataTitle(AppStructure.getInstance()?.title, 0, 0))
            }
        }
    }

    /**
     * Registered only while isInSitu is set, between onResume and onPause.
     */
    private val powerConnectionBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status gives -1, which counts as not charging.
            val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

            if(isCharging) {
                // Resets the language to the first configured locale, or "en" when there is none,
                // and releases screen pinning before switching to BatteryActivity.
                updateLanguage(AppDescription.getInstance()?.locales?.get(0)?:"en")
                stopLockTask()
                startActivitySmartGuide(BatteryActivity::class.java.simpleName, Bundle(), 0, true)
            }
        }
    }

    fun getSessionIdx(): Int {
        // The index is held statically on BaseActivity, so every screen shares one current
        // session.
        return BaseActivity.appSessionIdx
    }

    private val TAG = "MainActivity"

    private var isBurger: Boolean = false
    private var isPagerTab: Boolean = false
    /**
     * Read from the "inAppIdentifier" intent extra that startNewApp sets to true.
     */
    private var isInApp: Boolean = false
    /**
     * Starts true only for the burger layout. The destination listener recomputes it there on each
     * navigation.
     */
    private var isInBurgerFragment: Boolean = false
    /**
     * The view controller of the current destination, or null when its arguments carry none.
     */
    private var viewController: ViewControllerDescription? = null

    private var navController : NavController? = null
    private var btnAction: ImageButton? = null
    private var btnHome: ImageButton? = null
    private var toolbar: LinearLayout? = null

    private var currentDestination : NavDestination? = null
    private var drawerLayout: DrawerLayout? = null
    private var doubleBackToExitPressedOnce: Boolean = false
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private var accessFinePermissionCode = 0
    private var geofenceManager: GeofenceManager? = null
    private var geofenceEnabled: Boolean = false
    private var switchTitleView: SwitchTitleView? = null

    /**
     * Asset files that onBackPressed reloads to restore the default content.
     */
    private val appContentAssetsFileName = "assets://app_content.json"
    private val appDescriptionAssetsFileName = "assets://app_description.json"
    private val appStructureAssetsFileName = "assets://app_structure.json"

    /* Old sdk */
    var validBeacon: Beacon? = null
    var candidateBeacon: Beacon? = null
    var beaconZoneTimer: Date? = null
    val beaconInterface = MainActivityBeaconInterface(this)

    var beaconManager: BeaconManager? = null
    var beaconDialog: Dialog? = null
    val secondInBeaconZone: Int = 3
    // Init defaut listener
    var beaconMapListenerList : ArrayList<BeaconMapListener> = ArrayList()

    // Sdk used to check beaconRegion, 2 requires the Estimote app credentials
    var beaconSdk = Constants.Beacon.ESTIMOTE_STANDARD_SDK

    /* Estimote sdk */
    var billingManager: BillingManager? = null

    /**
     * Filled by addProximityObserver and emptied in onDestroy after each handler is stopped.
     */
    val proximityObservers : ArrayList<ProximityObserver.Handler> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate the layout required for the pager
        when (AppStructure.getInstance()?.action) {
            "PagerTabActivity" -> {
                setContentView(R.layout.activity_main)
                // The layout is set before findNavController, because the nav host lives in that
                // layout.
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }
            "ListActivity" -> {
                setContentView(R.layout.activity_main)
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_list)

                // The !! throws if isLoadInApp is null. The billing manager exists only for list
                // apps loaded in-app.
                if (AppStructure.getInstance()?.isLoadInApp!!) {
                    billingManager = BillingManager(this)
                }

            }
            "BurgerActivity" -> {

                setContentView(R.layout.activity_main_burger)
                isBurger = true
                isInBurgerFragment = true

                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_burger)
                // The graph is set before this call because navigate needs it. addToHistory false
                // swaps the start destination for the first configured view controller without an
                // animation.
                this.replaceFragment(StructureManager.getViewControllerByPosition(0), null, FragmentAnimation.NULL, false)

                val smaBurgerManager = SMABurgerManager()
                smaBurgerManager.init(this, appSessionIdx, assetManager)

                drawerLayout = findViewById(R.id.burger_drawer)

            }
            else -> {
                setContentView(R.layout.activity_main)
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }
        }

        val extras = intent.extras
        if (extras != null) {
            // Read before the listener is registered, so the first destination change already sees
            // the in-app state.
            isInApp = extras.getBoolean("inAppIdentifier")
        }

        // Geofences, then the toolbar, then beacons. The toolbar must exist before the listener
        // updates its title and buttons.
        initGeofence()
        initToolbar()
        initBeacon()

        // Permet de gérer les backArrow sans utiliser setupActionBarWithNavController
        // Utile pour la navigation dans le burger qui a un fragment root autre qu'un burger
        navController?.addOnDestinationChangedListener(NavController.OnDestinationChangedListener { _, destination, arguments ->
            currentDestination = destination
            // The arguments come from replaceFragment's extras. Destinations reached another way
            // clear viewController.
            if (arguments?.getSerializable("extra_view_controller") != null) {
                viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription
            } else {
                viewController = null
            }
            // PagerTabFragment manages its own title and action button.
            if (destination.id != R.id.PagerTabFragment) {
                setToolbarTitle(viewController, null)
            }

            if (viewController?.action != "FlipFragment" && destination.id != R.id.PagerTabFragment) {
                initActionButton(viewController?.getRightActionViewController(applicationContext))
            }

            // Pour mettre à jour le bouton home lorsque l'on vient de pager
            if (isBurger) {
                // In the burger layout, a destination counts as a burger fragment only when its
                // view controller is among the ordered top-level view controllers. Any other one
                // gets a back arrow.
                isInBurgerFragment = StructureManager.getOrderedViewControllers(this@MainActivity, false).contains(viewController)
            }
            // Runs after isInBurgerFragment is updated, so the icon matches the new destination.
            setHomeButton(destination)

        })
    }

    private fun initGeofence() {
        // The !! requires AppContent to be loaded. The first pass only checks whether any map
        // point has a positive geofencing radius, and breaks out of both loops at the first match.
        val poiList = AppContent.getInstance()?.pois!!
        for (currentPOI in poiList) {
            for (map_points in currentPOI.map_points) {
                if (map_points.geofencing_radius > 0) {
                    geofenceEnabled = true
                    break
                }
            }
            if (geofenceEnabled) break
        }

        if (geofenceEnabled) {
            if (!PermissionManager.isAccessFineGranted(this)) {

                // Without fine location, permission is requested, and onRequestPermissionsResult
                // calls this method again once it is granted.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), accessFinePermissionCode)

            } else {
                geofenceManager = GeofenceManager(this)
                // The static listener list is cleared so a repeated init does not stack listeners.
                GeofenceManager.geofenceListenerList.clear()

                for (currentPOI in AppContent.getInstance()?.pois!!) {

                    for (map_points in currentPOI.map_points) {
                        if (map_points.geofencing_radius > 0) {
                            // One enter geofence per map point with a positive radius, identified
                            // as "poi:" plus the POI idx. Several points of one POI share that
                            // identifier.
                            geofenceManager?.addGeofenceEnter("poi:" + currentPOI.idx, map_points.map_lat, map_points.map_lng, map_points.geofencing_radius)
                            geofenceEnabled = true
                        }
                    }
                }
                geofenceManager?.addGeofenceListener(MainActivityGeofenceListener(this))

                // Started only after all geofences and the listener are added.
                geofenceManager?.init()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == accessFinePermissionCode) {
            if (grantResults.isNotEmpty()) {
                // On denial nothing happens, and geofences stay off for this activity.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initGeofence()
                }
            }
        }
    }

    private fun initBeacon(){
        val appContent = AppContent.getInstance()
        // Beacons from AppContent take priority. Otherwise the session's beacon region, when it
        // has beacons, supplies them.
        if(AppDescription.getInstance() != null && appContent != null && !appContent.beacons.isEmpty()) {
            scanBeaconRegion()
        }else{
            val beaconRegion = appSession.beaconRegion
            if(appContent != null && beaconRegion != null && !beaconRegion.beacons.isEmpty()){
                // Copies the region's beacons into AppContent. The uuid and major override only
                // the first beacon, which exists because the list was checked non-empty.
                appContent.beacons = beaconRegion.beacons
                if(beaconRegion.proximity_uuid != null)
                    appContent.beacons[0].proximity_uuid = beaconRegion.proximity_uuid
                if(beaconRegion.major != null)
                    appContent.beacons[0].major = beaconRegion.major
                // Cleared so the session region is applied only once.
                appSession.beaconRegion = null
                scanBeaconRegion()
            }
        }
    }

    fun scanBeaconRegion(){
        // Check beaconSdk selected. If needed, it can be force
        if(AppStructure.getInstance() != null && AppStructure.getInstance()!!.beaconSdk == Constants.Beacon.ESTIMOTE_STANDARD_SDK){
            beaconSdk = Constants.Beacon.ESTIMOTE_STANDARD_SDK
        }else if(MainApp.estimoteAppToken != null && MainApp.estimoteAppId != null){
            beaconSdk = Constants.Beacon.ESTIMOTE_PROXIMITY_SDK
        }
        // If Bluetooth is off, access permission is missing or location is off, the requirements
        // wizard runs. The scanner starts only when the requirements are fulfilled, and missing
        // requirements or errors go to the two callbacks.
        if(!PermissionManager.isBluetoothEnable() ||
            !PermissionManager.isAccessPermissionGranted(this)||
            !PermissionManager.isLocationEnable(this)){
            RequirementsWizardFactory
                .createEstimoteRequirementsWizard()
                .fulfillRequirements(this,  {
                        // onRequirementsFulfilled
                        initBeaconScanner()
                    },
                    BeaconRequirementsCallback,  // onRequirementsMissing
                    BeaconScanErrorCallback)
        }else{
            initBeaconScanner()
        }
    }

    private fun initBeaconScanner() {
        // Each call starts a new thread running BeaconScannerRunnable for this activity.
        val beaconScannerRunnable = BeaconScannerRunnable(this)
        val beaconScannerThread = Thread(beaconScannerRunnable)
        beaconScannerThread.start()
    }

    fun addBeaconMapListener(beaconMapListener: BeaconMapListener){
        if(!beaconMapListenerList.contains(beaconMapListener))
            beaconMapListenerList.add(beaconMapListener)
    }

    fun removeBeaconMapListener(beaconMapListener: BeaconMapListener){
        if(beaconMapListenerList.contains(beaconMapListener))
            beaconMapListenerList.remove(beaconMapListener)
    }

    /**
     * Unlike beacon map listeners, duplicates are not filtered here.
     */
    fun addProximityObserver(proximityObserver: ProximityObserver.Handler){
        proximityObservers.add(proximityObserver)
    }

    fun startLocalApp(currentPackageGuid : String?){
        if(currentPackageGuid != null) {
            // Starts the first local package whose guid matches, in session index 1. The return
            // leaves startLocalApp itself, because forEach is inline. A null guid or no match does
            // nothing.
            SMAPackageManager.getInstance(this).simpleLocalPackageDescriptionList?.forEach {
                if (it.guid == currentPackageGuid) {
                    startNewApp(1, it.package_unique_id)
                    return
                }
            }
        }
    }

    private fun startNewApp(idx: Int, currentPackageUniqueID: String) {
        // Any existing session at this index is replaced by a new one built from the package
        // folder name and the package's unique id.
        if(MainApp.getSession(idx) != null) {MainApp.appSessionList.remove( MainApp.getSession(idx))}
        MainApp.appSessionList.add(MainApp.getNewSession(
            idx,
            SMAPackageManager.getInstance(this).getPackageFolder()?.name + "/" + currentPackageUniqueID,
            3,
            application
            ))

        val extras = Bundle()
        // The flag becomes isInApp in the new MainActivity, so a back press at its root restores
        // the default content.
        extras.putBoolean("inAppIdentifier", true)
        this.startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity", extras, idx)
    }
}
