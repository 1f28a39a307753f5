/*
 * Lists a given set of related points of interest and opens the tapped one. getDataView takes the
 * POI indexes from the list_pois description and a tour index from the controller. It then merges
 * the style settings registered for this class into the controller's descriptions and builds one
 * row per existing POI. When the merged settings turn on the POI bottom bar, onItemClick passes
 * the whole related list to the POI screen and fades it in; otherwise the screen slides in from
 * the right.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListRelatedPOIFragment extends ListFragment {

    private String TAG = "RelatedPOIListFragment";

    /**
     * Related POI indexes, kept so that onItemClick can hand them to the POI screen.
     */
    protected List<Integer> poisIdx;
    protected int cellType;
    protected String PARAM_TOUR_IDX = "tourIdx";

    /**
     * Set by getDataView from the merged style settings; once true, it stays true for this
     * instance.
     */
    private boolean DISPLAY_CHILD_POI_BOTTOM_BAR = false;

    public ListRelatedPOIFragment() { }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of ListRelatedPOIFragment.
     */
    public static ListRelatedPOIFragment newInstance() {

        ListRelatedPOIFragment fragment = new ListRelatedPOIFragment();

        return fragment;
    }


    //////////////////////////////////////////////////
    // GENERAL
    //////////////////////////////////////////////////

    @Override
    public List<SMADataView> getDataView() {

        List<SMADataView> dataViews = new ArrayList<>();

        // -1 is stored on every row when neither tour key is set.
        int tourIdx = -1;

        if( viewController.getDescription( resourceString(R.string.global_tour_idx) ) != null ){
            tourIdx = (int) viewController.getDescription( resourceString(R.string.global_tour_idx) );
        } else {
            if( viewController.getDescription( resourceString(R.string.global_tour) ) != null){
                tourIdx = (int) viewController.getDescription( resourceString(R.string.global_tour) );
            }
        }


        // Read before the class-style merge below, so a style entry under this key does not change
        // the list.
        poisIdx = (List<Integer>) viewController.getDescription( resourceString(R.string.list_pois) );

        // add content from class styles
        ClassStyleDescription classStyleDescription = AppStructure.getInstance().getClassStyleDescription( this.getClass().getSimpleName() );
        if( classStyleDescription != null && viewController != null ){
            // Style values overwrite controller entries that have the same key, so the cell type,
            // card format and bottom bar settings read afterwards come from the style whenever it
            // defines them.
            viewController.descriptions.putAll(classStyleDescription.descriptions);
            if(viewController.getDescription( resourceString(R.string.display_poi_bottom_bar) ) != null && (boolean) viewController.getDescription( resourceString(R.string.display_poi_bottom_bar) )){
                DISPLAY_CHILD_POI_BOTTOM_BAR = true;
            }
        }

        int position = 0;
        // Rows follow the order of the list, and indexes with no POI are skipped without using up
        // a position.
        for(int idx : poisIdx) {

            POI poi = AppContent.getInstance().getPOI(idx);

            if( poi == null ) continue;

            // cell type
            if( viewController.getDescription(resourceString(R.string.list_cell_type)) != null ){
                // When this setting is absent, the field keeps its previous value, which starts at
                // 0.
                cellType = (Integer) viewController.getDescription(resourceString(R.string.list_cell_type));
            }

            SMADataView dataView = new SMADataView( getCellLayout(cellType) );

            dataView.setId(poi.idx);
            dataView.setTitle(poi.getTitleCartel());
            dataView.setSubtitle(poi.subtitle);
            dataView.setImage(((poi.listPhoto() != null) ? poi.listPhoto().filename : ""));
            dataView.setInt(PARAM_TOUR_IDX, tourIdx);
            if(viewController.getDescription(resourceString(R.string.list_card_cell_format)) != null) dataView.set("CARD_CELL_IMAGE_FORMAT", viewController.getDescription(resourceString(R.string.list_card_cell_format)));
            dataView.setInt("position", position);
            dataView.set( "TAGS", poi.getTags() );

            dataViews.add(dataView);

            position++;
        }
        return dataViews;
    }

    @Override
    public void onItemClick(SMADataView dataView) {

        // Rebuilt from the row's POI id and the tour index that all rows share.
        RestrictedTourPOI poi = new RestrictedTourPOI( AppContent.getInstance().getPOI( dataView.getId() ), dataView.getInt(PARAM_TOUR_IDX) );

        ((MainActivity)Objects.requireNonNull(getActivity())).replaceFragment(
                StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, poi.tour_idx, poi.idx, (DISPLAY_CHILD_POI_BOTTOM_BAR ? poisIdx : null) ),
                null,
                (DISPLAY_CHILD_POI_BOTTOM_BAR ? FragmentAnimation.FADE : FragmentAnimation.SLIDE_RIGHT)
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            // Only a switch to landscape is answered, by asking the activity for portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
