/*
 * Robolectric tests of SplashActivity. launch() starts it as the launcher would, and next() names
 * the next activity it started, or null. The tests check that the splash image arrives and that
 * MainActivity follows by timer near 5 s. They check how a tap routes depending on first launch,
 * the start action and in-situ mode. They also check that two back presses within 2 s leave, and
 * that the timer starts nothing afterwards.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.SplashActivity;
import fr.solrivo.smartguide.utils.SharedPref;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** J2: the splash shows the structure's image and opens the next screen by its timer or a tap. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private static String next(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Null when nothing has been started since the last read, which lets a test assert that
        // nothing follows.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void splashImageThenMainActivityAfterTimer() throws Exception {
        SplashActivity splash = launch();
        // Time is measured from launch, so the timer checks below are relative to it.
        long start = SystemClock.uptimeMillis();
        ImageView image = splash.findViewById(R.id.splash_image);
        // Glide decodes on its own threads, then sets the image on the main looper.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            // Up to 500 rounds of 20 ms real sleep and 10 ms of looper time, about 10 s at most,
            // wait for the image to be set.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(image.getDrawable());
        // Advances the looper to 4.9 s after launch, where nothing has started yet; 200 ms more,
        // to 5.1 s, and MainActivity must be started.
        ShadowLooper.idleMainLooper(start + 4900 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(next(splash));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals("fr.solrivo.smartguide.ui.activity.MainActivity", main.getComponent().getClassName());
        // Without a language choice, the guide opens in session 0.
        assertEquals(0, main.getIntExtra("extra_app_session_idx", -1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tapRoutesToIntroductionTwoStepsOrBattery() {
        // First launch with an introduction: the tap opens it, once only (the timer adds nothing).
        AppStructure.getInstance().setIntroductionActivity(true);
        SplashActivity splash = launch();
        splash.findViewById(R.id.splash_image).performClick();
        assertEquals(".ui.activity.minor.IntroductionActivity", next(splash));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Six seconds later the timer has added no second start.
        assertNull(next(splash));

        // Introduction already seen, two-step start configured.
        SharedPref.write("first_launch", false);
        AppStructure.getInstance().setAction("TwoStepsPackageActivity");
        splash = launch();
        splash.findViewById(R.id.splash_image).performClick();
        // With first_launch false, the tap follows the structure's action instead.
        assertEquals(".ui.activity.TwoStepsPackageActivity", next(splash));

        // In situ: straight to the battery screen.
        AppDescription.getInstance().in_situ = true;
        // No tap here: in situ, the battery screen is already started by the time setup returns.
        assertEquals(".ui.activity.minor.BatteryActivity", next(launch()));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        SplashActivity splash = launch();
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // 2100 ms passes the 2 s window, so this press is a first press again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // After leaving, six seconds of looper time start nothing.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(next(splash));
    }
}
