/*
 * Builds the list of points of interest for the tours configured on the screen, and opens a POI
 * when its row is tapped. getDataView reads tour references from the view controller. A String
 * becomes a header row, and an Integer names a tour: each of its POIs becomes a row tagged with
 * the tour index and the POI's position in that tour. A -1 reference turns on bookmark mode, which
 * shows an empty-state message until a tour with POIs is found. onItemClick reads the stored POI
 * id and tour index back from the row to open the POI screen.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListPOIFragment extends ListFragment {

    private String TAG = "POIListFragment";

    /**
     * A mixed list, in which Strings are section titles and Integers are tour indexes.
     */
    protected List<Object> toursIdx;
    protected int cellType;
    /**
     * Set to true by getDataView when a -1 reference is present, and never set back to false in
     * this class.
     */
    protected boolean bookmarkTour = false;
    /**
     * Keys under which each row stores its tour index and its position; onItemClick reads the tour
     * index back.
     */
    protected String PARAM_TOUR_IDX = "tourIdx";
    protected String PARAM_POSITION = "position";

    public ListPOIFragment() { }

    public static ListPOIFragment newInstance() {

        ListPOIFragment fragment = new ListPOIFragment();

        return fragment;
    }

    @Override
    public List<SMADataView> getDataView() {

        List<SMADataView> dataViews = new ArrayList<>();

        // The list of tours wins over the single tour key when both are set.
        if( viewController.getDescription( resourceString(R.string.global_tours) ) != null ){
            toursIdx = (List<Object>) viewController.getDescription( resourceString(R.string.global_tours) );
        } else {
            toursIdx = (List<Object>) viewController.getDescription( resourceString(R.string.global_tour) );
        }

        // The colour of the empty-state text; the layout's default stays when this is absent.
        String textColor = (String) viewController.getDescription(resourceString(R.string.list_empty_state_text_color));
        // special case for bookmarkTour
        for(Object tourRef : toursIdx) {
            if( tourRef instanceof Integer && (int) tourRef == -1 ){
                bookmarkTour = true;
            }
        }

        // manage empty state message (for bookmarks)
        TextView emptyStateTextView = view.findViewById( R.id.fragment_list_empty_state );
        // The message starts visible only in bookmark mode. The loop below hides it once any tour
        // has a non-empty POI list, so it stays when every referenced tour is empty or missing.
        if(bookmarkTour){
            emptyStateTextView.setVisibility(View.VISIBLE);
            if(textColor != null) emptyStateTextView.setTextColor(Color.parseColor(textColor));
        }

        for(Object tourRef : toursIdx) {

            if( tourRef instanceof  String){
                // Header rows always use cell layout 0 and are given no id.
                SMADataView dataView = new SMADataView( getCellLayout(0) );
                dataView.setTitle( (String) tourRef );
                dataViews.add(dataView);
            }

            if( tourRef instanceof  Integer){

                AppContent database = AppContent.getInstance();

                int tourIdx = (int) tourRef;
                Tour tour = database.getTour(tourIdx);

                if (tour == null || tour.pois_idx == null) continue;
                if(!tour.pois_idx.isEmpty()) emptyStateTextView.setVisibility(View.GONE);

                // Restarts at 0 for each tour and counts only POIs that exist, so missing ones
                // leave no gap: POIs [4, 9, 7] with 9 missing give positions 0 and 1.
                int position = 0;
                for (int idx : tour.pois_idx) {

                    POI poi = AppContent.getInstance().getPOI(idx);

                    if (poi == null) continue;

                    // cell type
                    if ( viewController.getDescription(resourceString(R.string.list_cell_type)) != null) {
                        // When this setting is absent, the field keeps its last value, which
                        // starts at 0.
                        cellType = (Integer) viewController.getDescription(resourceString(R.string.list_cell_type));
                    }

                    SMADataView dataView = new SMADataView( getCellLayout(cellType) );

                    dataView.setId(poi.idx);

                    // The title is combined with the cartel number only when this flag is present
                    // and true.
                    if (viewController.getDescription(resourceString(R.string.list_display_cartel_number)) != null &&
                            (Boolean) viewController.getDescription(resourceString(R.string.list_display_cartel_number))) {
                        dataView.setTitle(poi.getTitleCartel());
                    } else {
                        dataView.setTitle(poi.title);
                    }

                    dataView.setSubtitle(poi.subtitle);
                    // An empty filename is set when the POI has no list photo.
                    dataView.setImage(((poi.listPhoto() != null) ? poi.listPhoto().filename : ""));
                    dataView.setInt(PARAM_TOUR_IDX, tourIdx);
                    dataView.set( "TAGS", poi.getTags() );
                    if (viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null)
                        dataView.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));

                    dataView.setInt(PARAM_POSITION, position);

                    dataViews.add(dataView);

                    position++;
                }
            }
        }
        return dataViews;
    }

    @Override
    public void onItemClick(SMADataView dataView) {

        // Rebuilt from the POI id and tour index that getDataView stored on the row.
        RestrictedTourPOI poi = new RestrictedTourPOI( AppContent.getInstance().getPOI( dataView.getId() ), dataView.getInt(PARAM_TOUR_IDX) );

        List<Integer> tourPOIs = null;
        FragmentAnimation animation = FragmentAnimation.SLIDE_RIGHT;
        // With the bottom bar enabled, the POI screen receives the tour's whole POI list and opens
        // with a fade instead of a slide.
        if( viewController.getDescription( resourceString(R.string.display_poi_bottom_bar) ) != null && (boolean) viewController.getDescription( resourceString(R.string.display_poi_bottom_bar) ) ){
            tourPOIs = AppContent.getInstance().getTour( poi.tour_idx ).pois_idx;
            animation = FragmentAnimation.FADE;
        }

        ((MainActivity)Objects.requireNonNull(getActivity())).replaceFragment( StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx, tourPOIs), null, animation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape is answered, by asking the activity for portrait.
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
