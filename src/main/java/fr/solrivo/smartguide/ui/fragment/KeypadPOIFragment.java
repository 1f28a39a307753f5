/*
 * Turns a code typed on the keypad into a point of interest from the tours configured for the
 * screen. The key handler and the OK handler both call readTours, which resolves tour indexes from
 * the view controller's description. Each then scans every POI of every tour, stripping dots and
 * spaces from the cartel number and comparing it to the typed text as an integer. A key press
 * updates the feedback text and enables or greys the OK button, and OK opens the first matching
 * POI in its tour's context. A switch to landscape is answered by asking the activity for
 * portrait.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.Button;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.KeypadFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class KeypadPOIFragment extends KeypadFragment {

    private String TAG = "KeypadPOIFragment";

    /**
     * Tour indexes taken from the controller's description; readTours rewrites this on every key
     * press and every OK press.
     */
    protected List<Integer> toursIdx;
    protected Button buttonOk;

    public KeypadPOIFragment() {}

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of KeypadPOIFragment.
     */
    public static KeypadPOIFragment newInstance() {

        KeypadPOIFragment fragment = new KeypadPOIFragment();

        return fragment;
    }

    //////////////////////////////////////////////////
    // LISTENERS
    //////////////////////////////////////////////////

    @Override
    protected void onButtonClick(String input) {

        // Key presses before the controller is attached do nothing, since readTours reads from the
        // controller.
        if(viewController == null) return;

        List<Tour> tours = readTours();


        // Looked up again on every key press and kept in the field.
        buttonOk = view.findViewById(R.id.pad_ok);
        boolean match = false;

        // Empty input skips the scan and shows the no-input state below.
        if( input.length() > 0)
        {
            // Every tour and POI is scanned without stopping, so when several POIs match, the
            // feedback shows the title of the last one found.
            for( Tour tour : tours ){
                // A missing tour, or one without a POI list, has nothing to match.
                if( tour == null || tour.pois_idx == null ) continue;
                for( int poiIdx : tour.pois_idx ){
                    POI poi = AppContent.getInstance().getPOI( poiIdx);
                    // Dots and spaces are stripped first, so cartel "1.2" becomes "12" and matches
                    // input "12", while "A 12" becomes "A12" and fails the digit test below.
                    String strToCompare = ( poi != null && poi.cartel_number != null ) ? poi.cartel_number.replace(".","").replace(" ", "") : null;
                    // Comparison is numeric, so leading zeros are ignored: input "012" matches
                    // cartel "12". Only a cartel of 1 to 9 digits, as the keypad types, is
                    // compared; one with letters matches nothing.
                    if( poi != null
                            && poi.cartel_number != null
                            && strToCompare != null
                            && strToCompare.matches("\\d{1,9}")
                            && Integer.parseInt( strToCompare ) == Integer.parseInt( String.valueOf( textInputView.getText()) ) )
                    {
                        match = true;
                        textFeedbackView.setText( poi.title );
                    }
                }
            }
            // A match enables OK with the configured background, and no match disables it with the
            // fixed grey background and the no-match text.
            if( match ){
                buttonOk.setEnabled(true);
                buttonOk.setBackground(Utils.getIconStateList(BACKGROUND_BUTTON_OK, BACKGROUND_BUTTON_OK, assetManager));
            } else {
                buttonOk.setEnabled(false);
                textFeedbackView.setText(TEXT_NO_MATCH);
                buttonOk.setBackground(Utils.getIconStateList("#777777", "#777777", assetManager));
            }
        } else {
            buttonOk.setEnabled(false);
            textFeedbackView.setText(TEXT_NO_INPUT);
            // Here the colour is set directly rather than through an icon state list.
            buttonOk.setBackgroundColor(Color.parseColor("#777777"));
        }
    }

    @Override
    protected void onButtonOkClick(String code) {


        // The tours are read again rather than reusing the last key press's result, so the lookup
        // follows the current description.
        List<Tour> tours = readTours();

        // search for matching cartel number
        for( Tour tour : tours ){
            if( tour == null || tour.pois_idx == null ) continue;
            for( int poiIdx : tour.pois_idx ){
                POI poi = AppContent.getInstance().getPOI( poiIdx );
                String strToCompare = ( poi != null && poi.cartel_number != null ) ? poi.cartel_number.replace(".","").replace(" ", "") : null;
                // Compared as numbers, as in onButtonClick, so "12" finds cartel "012".
                if( poi != null
                        && poi.cartel_number != null
                        && strToCompare.matches("\\d{1,9}")
                        && Integer.parseInt( strToCompare ) == Integer.parseInt( String.valueOf(textInputView.getText()) ) ){

                    // The first match in tour order wins: the POI is wrapped with its tour index
                    // so its screen opens in that tour's context, and the return ends the scan.
                    RestrictedTourPOI restrictedTourPOI = new RestrictedTourPOI( poi, tour.idx );

                    ((MainActivity)Objects.requireNonNull(getActivity())).replaceFragment( StructureManager.getPOIViewController(getActivity(), restrictedTourPOI.title, restrictedTourPOI.player_type, restrictedTourPOI.tour_idx, restrictedTourPOI.idx ) );
                    return;
                }
            }
        }

    }

    /**
     * The tours whose POIs the keypad looks through, as both the typed code and the OK button read
     * them.
     */
    private List<Tour> readTours() {
        // A "tours" list takes precedence, and the single "tour" key is the fallback, cast to a
        // list of indexes in the same way.
        if( viewController.getDescription( resourceString(R.string.global_tours) ) != null ){
            toursIdx = (List<Integer>) viewController.getDescription( resourceString(R.string.global_tours) );
        } else {
            toursIdx = (List<Integer>) viewController.getDescription( resourceString(R.string.global_tour) );
        }

        List<Tour> tours = new ArrayList<>();
        // getTour results are added without a check, so the list can hold null entries, which both
        // scans skip.
        for( int tourIdx : toursIdx ){
            tours.add(AppContent.getInstance().getTour(tourIdx));
        }
        return tours;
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
