/*
 * Builds a filtered list of points of interest for the search screen and opens the tapped one.
 * getDataView(filter) walks the same tour references as the plain POI list. A String adds a header
 * row, and an Integer adds a row for each POI of that tour whose title or cartel number contains
 * the filter. onItemClick turns the row's stored POI id and tour index back into a POI and opens
 * its screen in that tour. A switch to landscape is turned back to portrait.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListPOISearchFragment extends ListSearchFragment {

    /**
     * Tour references from the description, read again on each filtering.
     */
    protected List<Object> toursIdx;
    protected int cellType;
    protected String PARAM_TOUR_IDX = "tourIdx";

    @Override
    public void onItemClick(SMADataView dataView) {

        // Unlike the plain list, no tour POI list and no animation are passed to replaceFragment.
        RestrictedTourPOI poi = new RestrictedTourPOI( AppContent.getInstance().getPOI( dataView.getId() ), dataView.getInt(PARAM_TOUR_IDX) );

        ((MainActivity)Objects.requireNonNull(getActivity())).replaceFragment( StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx) );
    }

    @Override
    public List<SMADataView> getDataView(String filter) {

        List<SMADataView> dataViews = new ArrayList<>();

        // A "tours" list takes precedence over the single tour key.
        if( viewController.getDescription( resourceString(R.string.global_tours) ) != null ){
            toursIdx = (List<Object>) viewController.getDescription( resourceString(R.string.global_tours) );
        } else {
            toursIdx = (List<Object>) viewController.getDescription( resourceString(R.string.global_tour) );
        }

        for(Object tourRef : toursIdx) {

            // Headers are added whatever the filter, so a section title can remain with no rows
            // under it.
            if( tourRef instanceof  String){
                SMADataView dataView = new SMADataView( getCellLayout(0) );
                dataView.setTitle( (String) tourRef );
                dataViews.add(dataView);
            }

            if( tourRef instanceof  Integer){

                AppContent database = AppContent.getInstance();

                int tourIdx = (int) tourRef;
                Tour tour = database.getTour(tourIdx);

                // As in ListPOIFragment, a missing tour or one without a POI list is skipped.
                if (tour == null || tour.pois_idx == null) continue;

                // Counts, within each tour, only the POIs that pass the filter.
                int position = 0;
                for (int idx : tour.pois_idx) {

                    // For example, filter "ven" matches title "Venus", and filter "12" matches
                    // cartel "A12".
                    POI poi = AppContent.getInstance().getPOI(idx);

                    // The title match ignores case but the cartel match does not; a POI without a
                    // cartel number is matched by its title alone.
                    if (poi != null && ( poi.title.toLowerCase().contains(filter.toLowerCase()) || (poi.cartel_number != null && poi.cartel_number.contains(filter)) ) ) {

                        // cell type
                        if( viewController.getDescription(resourceString(R.string.list_cell_type)) != null ){
                            // When this setting is absent, the field keeps its previous value,
                            // which starts at 0.
                            cellType = (Integer) viewController.getDescription(resourceString(R.string.list_cell_type));
                        }

                        SMADataView dataView = new SMADataView( getCellLayout(cellType) );

                        dataView.setId(poi.idx);
                        // Search rows always show the title together with the cartel number.
                        dataView.setTitle( poi.getTitleCartel() );
                        dataView.setSubtitle(poi.subtitle);
                        dataView.setImage(((poi.listPhoto() != null) ? poi.listPhoto().filename : ""));
                        dataView.setInt(PARAM_TOUR_IDX, tourIdx);
                        dataView.set( "TAGS", poi.getTags() );
                        if(viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null) dataView.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));

                        // Stored under the literal key "position", the same name that
                        // ListPOIFragment uses for its position key.
                        dataView.setInt("position", position);

                        dataViews.add(dataView);

                        position++;
                    }
                }
            }
        }
        return dataViews;
    }

    //////////////////////////////////////////////
    // GENERAL
    //////////////////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape is answered, by asking the activity for portrait.
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
