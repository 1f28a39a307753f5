/*
 * Checks the in-situ kiosk flow, with battery state driven by sticky ACTION_BATTERY_CHANGED
 * broadcasts. With in_situ set, the splash screen hands over to BatteryActivity. That screen shows
 * the charge level and offers the language choice only while discharging. The main screen keeps
 * the display on and goes back to the battery screen when plugged in.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.github.lzyzsd.circleprogress.CircleProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.activity.SplashActivity;
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity;

/** J35: an in-situ guide rests on the battery screen while charging and opens when unplugged. */
@RunWith(RobolectricTestRunner.class)
public class InSituKioskTest {

    /**
     * A sticky broadcast is used so that receivers registered later still get the last status and
     * level. The idle lets receivers already registered run before the caller asserts anything.
     */
    private static void battery(int status, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        Screens.idle();
    }

    @Test
    public void splashGoesToBatteryScreenWhichOffersTheLanguagesWhenUnplugged() {
        // AppDescription is a shared singleton, so in_situ and the two locales must be set before
        // the splash activity starts.
        AppDescription.getInstance().in_situ = true;
        AppDescription.getInstance().setLocales(new ArrayList<>(Arrays.asList("en", "fr")));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), next.getComponent().getClassName());

        // Charging at 57 is broadcast before BatteryActivity is built, so the screen picks up that
        // level when it registers.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 57);
        BatteryActivity screen = Robolectric.buildActivity(BatteryActivity.class, next).setup().get();
        Screens.idle();
        assertEquals(57, ((CircleProgress) screen.findViewById(R.id.battery_level_view)).getProgress());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The screen sets the music stream volume. The test pins it at 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull("no language dialog while charging", ShadowDialog.getLatestDialog());

        // Unplugging at level 56 brings up the language dialog, whose text includes the
        // PACKAGE_LANGUAGE_CHOICE string.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 56);
        Dialog languages = ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        assertTrue(String.join("\n", Screens.texts(languages.getWindow().getDecorView())).contains(screen.getString(R.string.PACKAGE_LANGUAGE_CHOICE)));

        // Plugging back in at 58 must dismiss the same dialog instance.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 58);
        assertFalse("plugging in hides the dialog", languages.isShowing());
    }

    @Test
    public void guideKeepsTheScreenOnAndReturnsToBatteryScreenWhenCharging() {
        AppDescription.getInstance().in_situ = true;
        // Discharging is broadcast before startup, so the guide opens without redirecting, as the
        // null next activity shows.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
        MainActivity activity = Screens.startMain();
        // The keep-screen-on bit is tested in the window flags with a mask, since other flags may
        // be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plugging in while the guide is open must start BatteryActivity.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 80);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), next.getComponent().getClassName());
    }
}
