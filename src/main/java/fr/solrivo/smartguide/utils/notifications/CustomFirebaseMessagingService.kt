package fr.solrivo.smartguide.utils.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp

import org.slf4j.LoggerFactory

/**
 * This class is receiving Firebase notifications
 */
class CustomFirebaseMessagingService : FirebaseMessagingService()
{
	/**
	 * Called when the service is created. It first access Firebase instance Id
	 */
	override fun onCreate()
	{
		// The superclass must set itself up before the instance ID is requested below.
		super.onCreate()

		// Access Firebase instance Id
		FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
			if (!task.isSuccessful)
			{
				// A failure is only logged, and message handling below does not wait for or depend
				// on this result.
				LoggerFactory.getLogger(MainApp::class.java).warn("Firebase instance Id failed : " + task.exception)
			}
		}
	}

	/**
	 * This method is called when a remote notification is received
	 */
	override fun onMessageReceived(message: RemoteMessage)
	{
		// Get the NotificationManager
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		// Create notification channel for Android 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel ID must match the one given to the builder below, or Android 26+ drops
			// the notification.
			val notificationChannelName = getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME)
			val notificationChannelDescription = getString(R.string.ANDROID_NOTIFICATION_CHANNEL_DESCRIPTION)
			// This runs on every message. Creating a channel whose ID already exists is harmless
			// and only refreshes its name and description.
			val notificationChannel = NotificationChannel(getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID), notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT)
			notificationChannel.description = notificationChannelDescription
			notificationManager.createNotificationChannel(notificationChannel)
		}

		// Get icon ID
		val icon = try
		{
			// The app's own icon is used as the small icon, with the launcher mipmap as the
			// fallback.
			this.applicationInfo.icon
		}
		catch (e: PackageManager.NameNotFoundException)
		{
			R.mipmap.ic_launcher
		}

		// Get a notification builder
		val builder = NotificationCompat.Builder(applicationContext, getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID))
				.setSmallIcon(icon)

		// Notification notifier
		notificationManager.notify(
			0,
			builder
				.setContentTitle(message.notification!!.title)
				.setContentText(message.notification!!.body)
				.setAutoCancel(true)
				.build()
		)
	}
}
