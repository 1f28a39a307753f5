package fr.solrivo.smartguide.utils.sensors

import android.content.Context
import android.os.PowerManager

/**
 * This class acquire a WakeLock for the proximity sensor
 *
 * @param   context     Application context
 */
class ProximityWakeLock(private val context: Context)
{
	/**
	 * Non-null from enable until disable. While it is held (ten minutes at most), enable does nothing.
	 */
	private var proximityWakeLock: PowerManager.WakeLock? = null     // Proximity WakeLock

	/**
	 * This method enable proximity wakeLock
	 *
	 * @return  True
	 */
	fun enableProximityWakeLock(): Boolean
	{
		// If already enabled and not yet timed out, do nothing
		if (proximityWakeLock?.isHeld == true)
		{
			// Repeated calls return early, so one instance holds at most one lock.
			return true
		}

		val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
		proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "smartguide:proximityWakeLock")
		// The timeout is 10 × 60 × 1000 = 600000 ms, so the lock ends after ten minutes even
		// without disable.
		proximityWakeLock?.acquire((10 * 60 * 1000).toLong())

		return true
	}

	/**
	 * This method disable proximity wakeLock
	 */
	fun disableProximityWakeLock()
	{
		// A lock whose timeout has run out is no longer held and is not released again.
		if (proximityWakeLock?.isHeld == true)
			proximityWakeLock?.release()
		proximityWakeLock = null
	}
}
