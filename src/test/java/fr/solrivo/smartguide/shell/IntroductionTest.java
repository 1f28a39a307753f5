/*
 * Robolectric tests of the introduction screen that a class style opens. open() adds an
 * IntroductionActivity style to the shared AppStructure singleton, then starts the activity for
 * session 0. next() names the activity the introduction started, by its action or its short class
 * name. One test checks the asset page, the button colour, and that the skip button leaves for
 * MainActivity and clears first_launch. The other checks that the skip links leave the same way
 * and that any other link goes to an outside viewer.
 */
package fr.solrivo.smartguide.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.*;
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity;
import fr.solrivo.smartguide.utils.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** J4: the introduction page of the class style, left by its skip button or its skip links. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {

    private static IntroductionActivity open(String style) {
        AppStructure structure = AppStructure.getInstance();
        structure.setIntroductionActivity(true);
        // The descriptions are copied into a new list, the style is added, and the list is set
        // back, so the style is in place before the activity reads the structure.
        List<ClassStyleDescription> styles = new ArrayList<>(structure.getClassStyleDescriptions());
        // Single quotes become double quotes. With style "'open_introduction_once':false" the
        // parsed JSON is
        // {"action":"IntroductionActivity","descriptions":{"introduction_url":"template_shorttext_smartguide.html","open_introduction_once":false}}.
        styles.add((ClassStyleDescription) Utils.parseJsonString(
                ("{'action':'IntroductionActivity','descriptions':{'introduction_url':'template_shorttext_smartguide.html'," + style + "}}")
                        .replace('\'', '"'), ClassStyleDescription.class));
        structure.setClassStyleDescriptions(styles);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroductionActivity.class).putExtra("extra_app_session_idx", 0);
        return Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
    }

    private static String next(IntroductionActivity intro) {
        Intent next = shadowOf(intro).getNextStartedActivity();
        // A link intent carries an action such as ACTION_VIEW; the skip intent is explicit, so its
        // component gives a short name like ".ui.activity.MainActivity".
        return next.getAction() != null ? next.getAction() : next.getComponent().getShortClassName();
    }

    @Test
    public void skipButtonOpensMainActivityAndStoresTheIntroductionSeen() {
        IntroductionActivity intro = open("'open_introduction_once':true,'skip_button_color':'#112233'");
        WebView web = intro.findViewById(R.id.webview);
        assertEquals("file:///android_asset/template_shorttext_smartguide.html", shadowOf(web).getLastLoadedUrl());
        // The six-digit colour #112233 is expected opaque, with alpha 0xFF.
        assertEquals(0xFF112233, ((ColorDrawable) intro.findViewById(R.id.skip_button).getBackground()).getColor());
        // Read with default true, so true means no false has been stored yet.
        assertTrue(SharedPref.read("first_launch", true));

        intro.findViewById(R.id.skip_button).performClick();
        assertEquals(".ui.activity.MainActivity", next(intro));
        assertTrue(intro.isFinishing());
        assertFalse(SharedPref.read("first_launch", true));
    }

    @Test
    public void skipLinksOpenMainActivityOtherLinksOpenOutside() {
        for (String link : new String[] {"skip://", "intro://exit"}) {
            IntroductionActivity intro = open("'open_introduction_once':false");
            WebView web = intro.findViewById(R.id.webview);
            // True means the WebView does not load the link itself.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertEquals(link, ".ui.activity.MainActivity", next(intro));
            // With open_introduction_once false, skipping leaves first_launch as it was.
            assertTrue(SharedPref.read("first_launch", true));
        }
        IntroductionActivity intro = open("'open_introduction_once':false");
        WebView web = intro.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "geo:0,0");
        assertEquals(Intent.ACTION_VIEW, next(intro));
        // The introduction stays open under the outside viewer.
        assertFalse(intro.isFinishing());
    }
}
