/*
 * Opens NavbarActivity on PoiFragment for POI 2 with a long body and checks the title, subtitle,
 * body and image. It then scrolls past the banner and checks that the toolbar turns from
 * transparent to colorPrimary and that the navbar title appears. Next it replaces the page with an
 * empty fragment, fires a window scroll event and checks the toolbar keeps its colour, then closes
 * with the back button. It also opens POI 1 with its subtitle and text set to null, and an image
 * page that has an empty title. AppContent is a singleton edited in place, so each edit holds for
 * every page opened later.
 */
package fr.solrivo.smartguide.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.minor.NavbarActivity;

/** J36: the stand-alone POI page shows the POI and fades its toolbar in past the banner. */
@RunWith(RobolectricTestRunner.class)
public class PoiPageTest {

    @Test
    public void showsThePoiFadesTheToolbarInAndBackCloses() throws Exception {
        // A text longer than the screen, so the page scrolls past its banner
        AppContent.getInstance().getPOI(2).long_text = String.join("", java.util.Collections.nCopies(80, "<p>Paintings</p>"));
        // The page is described by a controller naming PoiFragment with poiIdx 2. It is passed
        // under the extra that NavbarActivity is started with.
        ViewControllerDescription vc = Screens.controller("fr.solrivo.smartguide.ui.fragment.poi.PoiFragment", "poiIdx", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarActivity.class)
                .putExtra("extra_view_controller", vc);
        NavbarActivity activity = Robolectric.buildActivity(NavbarActivity.class, intent).setup().get();
        Screens.idle();

        // Laying out gives views real sizes. Without this the banner height would be 0 and the
        // scroll target would mean nothing.
        Screens.layout(activity);
        assertEquals("The Green Gallery", ((TextView) activity.findViewById(R.id.partial_poi_text_title)).getText().toString());
        assertEquals("First floor", ((TextView) activity.findViewById(R.id.partial_poi_text_subtitle)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.partial_poi_text_body)).getText().toString().isEmpty());
        assertNotNull(((ImageView) activity.findViewById(R.id.partial_poi_image_imageview)).getDrawable());

        ScrollView scroll = activity.findViewById(R.id.fragment_poi_scroll_layout);
        View banner = activity.findViewById(R.id.fragment_poi_image_layout);
        assertTrue("the banner has a height", banner.getHeight() > 0);
        View toolbar = activity.findViewById(R.id.activity_navbar_toolbar);
        // The toolbar background is a ColorDrawable, so its colour can be compared directly with
        // the resource colour.
        assertEquals(activity.getResources().getColor(R.color.transparent), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.partial_navbar_title).getVisibility());
        // banner height + 1 is the smallest offset that lies past the banner.
        scroll.scrollTo(0, banner.getHeight() + 1);
        // dispatchOnScrollChanged is hidden, so it is called through reflection. Robolectric draws
        // no frames, so without this call no OnScrollChangedListener would run.
        java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(scroll.getViewTreeObserver());   // what the next frame does after a scroll
        assertEquals(activity.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.partial_navbar_title).getVisibility());

        // Back at the top, the page is replaced before the next frame: its scroll listener leaves the window with it.
        scroll.scrollTo(0, 0);
        // commitNow removes the POI page at once, before the event is dispatched to the decor
        // view's observer.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_navbar_layout_container, new Fragment()).commitNow();
        scrolled.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        // The colour staying colorPrimary at offset 0 shows that nothing reset the toolbar to
        // transparent.
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) toolbar.getBackground()).getColor());

        // The back arrow in the navbar finishes the activity.
        activity.findViewById(R.id.partial_navbar_back_imageview).performClick();
        assertTrue(activity.isFinishing());

        // A POI written without a subtitle or a text shows its page with those lines hidden.
        AppContent.getInstance().getPOI(1).subtitle = null;
        // Both fields of POI 1 are nulled before the intent is reused. putExtra replaces the
        // controller stored under the same key.
        AppContent.getInstance().getPOI(1).long_text = null;
        intent.putExtra("extra_view_controller", Screens.controller("fr.solrivo.smartguide.ui.fragment.poi.PoiFragment", "poiIdx", 1));
        NavbarActivity other = Robolectric.buildActivity(NavbarActivity.class, intent).setup().get();
        // Title, subtitle and body must be read after the idle, once the page has been filled.
        Screens.idle();
        assertEquals("The Blue Room", ((TextView) other.findViewById(R.id.partial_poi_text_title)).getText().toString());
        assertEquals(View.GONE, other.findViewById(R.id.partial_poi_text_subtitle).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.partial_poi_text_body).getVisibility());

        // A page with no POI, here an image, opens with no title
        NavbarActivity image = Robolectric.buildActivity(NavbarActivity.class, new Intent(RuntimeEnvironment.getApplication(), NavbarActivity.class)
                .putExtra("extra_view_controller", Screens.controller("fr.solrivo.smartguide.ui.fragment.MediaImageFragment", "media_media_idx", 21))).setup().get();
        Screens.idle();
        // The image page, with media index 21, shows a drawable, and its navbar title is the empty
        // string rather than a POI title.
        assertNotNull(((ImageView) image.findViewById(R.id.media_zoomable_image)).getDrawable());
        assertEquals("", ((TextView) image.findViewById(R.id.partial_navbar_title)).getText().toString());
    }
}
