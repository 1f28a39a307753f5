/*
 * Checks a carousel POI of player type 5: the coverflow holds its additional images, starts at
 * position 0 and shows the caption of the centred image.
 */
package fr.solrivo.smartguide.poi;

import android.view.View;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.Screens;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.MainActivity;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J18: the carousel POI starts on its main photo and shows the centred image's caption. */
@RunWith(RobolectricTestRunner.class)
public class CarouselPoiTest {

    @Test
    public void carouselStartsAtTheMainPhotoWithItsCaption() {
        // Media 31 is both the player media and an additional media. Only the three
        // MediaRoleAdditional entries become carousel items, hence a count of 3.
        POI poi = PoiScreens.addPoi("{\"idx\": 21, \"title\": \"The Rooms\", \"player_type\": 5, \"short_text\": \"<p>Three rooms of the house.</p>\","
                + " \"medias_roles\": [{\"role\": \"MediaRolePlayer\", \"media_idx\": 31},"
                + " {\"role\": \"MediaRoleAdditional\", \"media_idx\": 11}, {\"role\": \"MediaRoleAdditional\", \"media_idx\": 21},"
                + " {\"role\": \"MediaRoleAdditional\", \"media_idx\": 31}]}");
        MainActivity activity = Screens.startMain();
        View view = PoiScreens.openPoi(activity, poi);

        FeatureCoverFlow carousel = view.findViewById(R.id.coverflow);
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals(0, carousel.getScrollPosition());
        // The short-text view holds the centred item's caption, not the POI's short text.
        assertEquals("The Red Hall", ((TextView) view.findViewById(R.id.poi_short_text)).getText().toString());
        assertTrue(Screens.texts(view).contains("The Red Hall"));
        // Scrolling to position 1 replaces the caption with that item's own.
        carousel.scrollToPosition(1);
        assertEquals("The Blue Room", ((TextView) view.findViewById(R.id.poi_short_text)).getText().toString());
    }
}
