package fr.solrivo.smartguide.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager
import fr.solrivo.smartguide.utils.SharedPref

/**
 * This class takes care of the management of splash activity.
 */
class SplashActivity : BaseActivity() {

    /**
     * This [ImageView] is use to display in fullscreen the splashImage of application.
     */
    private var splashImage: ImageView? = null

    //Handler & Runnable for splash screen
    private var mHandler: Handler? = null
    private var mRunnable: Runnable? = null
    /**
     * Shared by the tap listener and the delayed runnable, so only the first of them starts the
     * next screen. Leaving with back also sets it, so the timer opens nothing afterwards.
     */
    private var cancelRunnable: Boolean = false

    /**
     * In milliseconds: the splash advances on its own after 5 seconds unless tapped first.
     */
    private val splashScreenDuration = 5000

    private var firstLaunch: Boolean = true

    private val sharedPrefFirstLaunch = "first_launch"

    /**
     * Flag used to display custom Toast before application close.
     */
    private var doubleBackToExitPressedOnce: Boolean = false

    /**
     * Method which invokes to create view.
     *
     * @param savedInstanceState Contains the data activity's been shut down abnormally.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initContentViews()
    }

    /**
     * Method which invokes to init all the essentials contents views of application.
     */
    private fun initContentViews() {
        /**
         * SplashScreen and introductionScreens are not displayed if option in-situ has been configured.
         */
        val batteryActivityName = BatteryActivity::class.java.simpleName
        // Throws if there is no AppDescription instance or isInSitu is null. In-situ goes straight
        // to the battery screen with no splash and no timer.
        if (AppDescription.getInstance()?.isInSitu!!) {

            startActivitySmartGuide(batteryActivityName)
        }
        else {
            // With two or more locales, the language dialog chooses what comes next. Its callback
            // opens MainActivity with the new session index, and no splash timer is set in this
            // case.
            if (AppDescription.getInstance()?.locales != null && AppDescription.getInstance()?.locales!!.size > 1) {
                /* Show various languages if at least two languages have been configured */

                val eai = object : EmbeddedApplicationManager.EmbeddedApplicationInterface {
                    override fun onLocalisedAppCreated(newAppSessionIdx: Int) {
                        startActivitySmartGuide(MainActivity::class.java.simpleName, Bundle(), newAppSessionIdx, true)
                    }
                }
                EmbeddedApplicationManager(this, appSession, assetManager, eai).showLanguageDialog()
            } else {
                /* Start MainActivity or IntroductionActivity with an only language */

                splashImage = findViewById<ImageView>(R.id.splash_image)

                val assetImg = assetManager.getDrawable(AppStructure.getInstance()?.backgroundSplash)
                Glide.with(this).load(assetImg).into(splashImage!!)

                SharedPref.init(applicationContext)
                // Defaults to true when the key has never been stored. This class only reads the
                // value.
                firstLaunch = SharedPref.read(sharedPrefFirstLaunch, true)

                if(splashImage != null){
                    // Tapping skips the wait and makes the same choice as the timer.
                    splashImage!!.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            if(cancelRunnable == false){
                                if(AppStructure.getInstance()?.isIntroductionActivity!! && firstLaunch){
                                    //Display Introduction if it is first launch
                                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                                }else{
                                    //Start initial activity defined in app structure
                                    if( "TwoStepsPackageActivity" == AppStructure.getInstance()?.action ){
                                        // The action equals "TwoStepsPackageActivity" here, so
                                        // that name is what gets started.
                                        AppStructure.getInstance()?.action?.let { startActivitySmartGuide(it) }
                                    }else{
                                        //Start Main activity otherwise
                                        startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                                    }
                                }
                            }
                            cancelRunnable = true

                        }
                    })
                }


                // Created with no Looper, so it is tied to the looper of the thread running
                // onCreate.
                mHandler = Handler()
                mRunnable = object : Runnable{
                    override fun run() {
                        if(cancelRunnable == false){
                            if(AppStructure.getInstance()?.isIntroductionActivity!! && firstLaunch){
                                //Display Introduction if it is first launch
                                startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                            }else{
                                //Start initial activity defined in app structure
                                if( "TwoStepsPackageActivity" == AppStructure.getInstance()?.action ){
                                    AppStructure.getInstance()?.action?.let { startActivitySmartGuide(it) }
                                }else{
                                    //Start Main activity otherwise
                                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                                }
                            }
                        }
                        cancelRunnable = true

                    }
                }
                // Posted once. Later runs are blocked only by cancelRunnable, because the callback
                // is never removed.
                mHandler!!.postDelayed(mRunnable!!, splashScreenDuration.toLong())
            }
        }
    }


    /**
     * Starts the activity whose class name is passed as parameter with a fade transition, then finishes this one.
     *
     * @param activityName Name of the class to be launched.
     */
    private fun startActivitySmartGuide(activityName: String) {
        startActivitySmartGuide(activityName, Bundle(), appSessionIdx)
        overridePendingTransition(R.anim.enter_fade_in, R.anim.exit_fade_out)
        // Finished so that back from the next screen does not return to the splash.
        finish()
    }

    /**
     * Overwriting of the method onBackPressed which manages user's press on back button.
     */
    override fun onBackPressed() {
        // A second back press within 2 seconds of the first exits.
        if (doubleBackToExitPressedOnce) {
            cancelRunnable = true
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show()

        // Re-arms the double-press check 2000 ms after the first press.
        Handler().postDelayed(object: Runnable {
            override fun run() {
                doubleBackToExitPressedOnce = false
            }
        }, 2000)
    }

}
