/*
 * Builds and posts a local notification whose tap reopens the app through its splash activity. The
 * display method wraps a launcher-style intent in a pending intent, sets up the builder, registers
 * the notification channel on Android 8.0 and later, then posts under the identifier the caller
 * passes.
 */
package fr.solrivo.smartguide.utils.notifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.SplashActivity

class CustomNotification
{
	/**
	 * This method display a notification
	 *
	 * @param   activityContext     Application activity context
	 * @param   title               Notification title
	 * @param   content             Notification content
	 * @param   notificationId      Notification unique identifier
	 */
	fun display(activityContext: Activity, title: String, content: String, notificationId: Int)
	{
		// The same channel ID feeds both the builder and the channel created below, which ties the
		// notification to that channel on Android 8.0 and later.
		val channelId = activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID)
		val context: Context = activityContext

		// Create intent for when the notification's clicked
		val notifIntent = Intent(context, SplashActivity::class.java)
		// The new-task flag lets the notification start the activity from outside any task of the
		// app.
		notifIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		// With the main action and launcher category below, the intent carries the same action and
		// category as a start from the home screen.
		notifIntent.action = Intent.ACTION_MAIN
		notifIntent.addCategory(Intent.CATEGORY_LAUNCHER)
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call share one pending intent,
		// updated to the latest intent.
		val notifPendingIntent = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT)

		// Get a notification builder
		val builder = NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(activityContext.resources, R.mipmap.ic_launcher))
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(notifPendingIntent)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)

		// Create notification channel for Android 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			val notificationChannelName = activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME)
			val notificationChannelDescription = activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_DESCRIPTION)
			val notificationChannel = NotificationChannel(channelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT)
			notificationChannel.description = notificationChannelDescription
			val notificationManager = activityContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// Calling this on every display is allowed: for an existing channel ID, the system
			// only updates the name and description.
			notificationManager.createNotificationChannel(notificationChannel)
		}

		// Notification notifier
		NotificationManagerCompat.from(context).notify(notificationId, builder.build())
	}
}
