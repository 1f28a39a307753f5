/*
 * Shows the device battery level and switches between a charging state and an unplugged state on
 * every battery broadcast. When the charger is removed, the screen is woken over the lock screen
 * and the language dialog is shown; on charge, the dialog is dismissed and the music volume is set
 * to 4. Picking a language gives a new session index, which ends lock task mode and opens the main
 * screen. The receiver lives from onCreate to onDestroy.
 */
package fr.solrivo.smartguide.ui.activity.minor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.github.lzyzsd.circleprogress.CircleProgress

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager
import fr.solrivo.smartguide.utils.SharedPref

class BatteryActivity : BaseActivity() {

	private var embeddedApplicationManager: EmbeddedApplicationManager? = null
	private var batteryLevelView: CircleProgress? = null

	private val powerConnectionBroadcastReceiver = object : BroadcastReceiver() {

		override fun onReceive(context: Context, intent: Intent) {

			val chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
			// A full battery on the charger also counts as charging; a missing status (-1) counts
			// as unplugged.
			val isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL

			if (isCharging) {
				embeddedApplicationManager?.languageDialog?.dismiss()
				(getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
			}

			if (!isCharging) {

				// API 27 and up use the activity methods; older versions set the equivalent window
				// flags.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					setTurnScreenOn(true)
					setShowWhenLocked(true)
				} else {
					this@BatteryActivity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
					this@BatteryActivity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
				}

				// Shown only when no dialog exists or it is hidden, so repeated battery broadcasts
				// do not reopen it.
				if (!((embeddedApplicationManager?.languageDialog != null)) || !embeddedApplicationManager!!.languageDialog!!.isShowing) {
					embeddedApplicationManager?.showLanguageDialog()
				}
			}

			// Raw level with default 0, not divided by EXTRA_SCALE.
			batteryLevelView?.progress = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
		}
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		// Re-applied whenever focus returns, keeping the bars hidden.
		if (hasFocus) {
			window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_battery)

		initContentViews()

		SharedPref.remove("app_locale_shared_pref")

		embeddedApplicationManager = EmbeddedApplicationManager(this, appSession, assetManager, object : EmbeddedApplicationManager.EmbeddedApplicationInterface {
			override fun onLocalisedAppCreated(newAppSessionIdx: Int) {
				// Lock task ends before the main screen starts.
				stopLockTask()
				startActivitySmartGuide(MainActivity::class.java.simpleName, Bundle(), newAppSessionIdx, true)
			}
		})

		// Obtenir l'état de charge de la baterrie du system
		val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		// Battery changes are a sticky broadcast, so registering delivers the current state at
		// once.
		registerReceiver(powerConnectionBroadcastReceiver, iFilter)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Pairs with the registration in onCreate.
		unregisterReceiver(powerConnectionBroadcastReceiver)
	}

	private fun initContentViews() {
		batteryLevelView = findViewById(R.id.battery_level_view)
	}
}
