/*
 * Builds a RemoteMessage from a Bundle, passes it straight to
 * CustomFirebaseMessagingService.onMessageReceived, and checks the resulting notification. It must
 * carry the message's title and body and sit in a channel whose id and name come from string
 * resources.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.utils.notifications.CustomFirebaseMessagingService;

/** J39: a received push message is posted as a notification in the app's channel. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void messagePostsItsTitleAndBody() {
        // Firebase is initialised with options built in code before the service is created.
        Context app = RuntimeEnvironment.getApplication();
        // what google-services.json gives a real build
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("AIzaTest").setProjectId("guide-test").setGcmSenderId("1").build());
        // buildService().create() runs the service's onCreate without any real message delivery.
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        // The gcm.n.title and gcm.n.body keys fill the message's notification part, which the
        // service reads.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Night opening");
        data.putString("gcm.n.body", "The museum opens until 22:00");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the first notification posted since the test environment was set up.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Night opening", shadowOf(posted).getContentTitle().toString());
        assertEquals("The museum opens until 22:00", shadowOf(posted).getContentText().toString());
        // Both the channel id and the channel's registered name must match the resources, so the
        // channel exists by the time the notification is posted.
        assertEquals(app.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID), posted.getChannelId());
        assertEquals(app.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME),
                manager.getNotificationChannel(posted.getChannelId()).getName().toString());
    }
}
