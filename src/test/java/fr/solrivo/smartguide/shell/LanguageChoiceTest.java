/*
 * Robolectric tests of the language choice and of the locale a new screen starts in. The first
 * test drives SplashActivity, which has no locale and two offered locales, through its dialog. It
 * then starts MainActivity from the intent the splash produced and checks the language, title,
 * content and session assets. The second test builds fresh screens while it changes the stored
 * choice and the description's content_language. An @After method resets the static session index
 * for later tests.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.ui.activity.*;
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** J3: with two or more locales the splash asks for the language and opens the guide in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChoiceTest {

    @Test
    public void choosingALanguageOpensTheGuideInIt() {
        AppDescription description = AppDescription.getInstance();
        // No chosen locale and two offered ones make the splash ask.
        description.setLocale(null);
        description.locales = new ArrayList<>(Arrays.asList("de", "fr"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the work posted to the main looper, so the dialog is shown.
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The prompt comes first, then one entry per locale in list order, each named in its own
        // language.
        assertEquals(Arrays.asList(splash.getString(R.string.PACKAGE_LANGUAGE_CHOICE), "Deutsch", "Français"),
                Screens.texts(dialog.getWindow().getDecorView()));

        // No app_structure_de*: the load error, the dialog stays.
        Shell.click(dialog.getWindow().getDecorView(), "Deutsch");
        assertEquals(splash.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        Shell.click(dialog.getWindow().getDecorView(), "Français");
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The guide opens in session 2, the same session whose asset manager the new screen must
        // use below.
        assertEquals(2, next.getIntExtra("extra_app_session_idx", -1));
        // Clear-task means the splash does not stay under the guide.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("fr", SharedPref.read("app_locale_shared_pref", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Screens.idle();
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Parcours", Shell.title(main));
        assertTrue(Screens.texts(main.getWindow().getDecorView()).contains("La Salle bleue"));
        // Same AssetManager object as session 2, so the French titles and content come from that
        // session's assets.
        assertEquals(MainApp.getSession(2).assetManager, main.assetManager);
    }

    @After
    public void backToSessionZero() throws Exception {
        // The session index is static in BaseActivity and outlives the test's app.
        Field index = BaseActivity.class.getDeclaredField("appSessionIdx");
        index.setAccessible(true);
        // The target is null because the field is static; setAccessible lifts the Java access
        // check on it.
        index.setInt(null, 0);
    }

    /**
     * A bare IntroductionActivity with no extras serves as the probe; its first configured locale
     * is returned.
     */
    private static String localeOfNewScreen() {
        return Robolectric.buildActivity(IntroductionActivity.class).setup().get()
                .getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void screenLocaleIsStoredChoiceElseDescriptionLanguageElseDevice() {
        // Trace: content_language de gives de; an unknown code such as n/a falls back to the
        // device default; a stored "it" wins over either, even after content_language is set back
        // to de.
        AppDescription description = AppDescription.getInstance();
        description.content_language = "de";
        assertEquals("de", localeOfNewScreen());
        description.content_language = "n/a";
        assertEquals(java.util.Locale.getDefault().getLanguage(), localeOfNewScreen());
        SharedPref.write("app_locale_shared_pref", "it");
        assertEquals("it", localeOfNewScreen());
        description.content_language = "de";
        assertEquals("it", localeOfNewScreen());
    }
}
