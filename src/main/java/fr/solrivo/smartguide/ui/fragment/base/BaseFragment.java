/*
 * Base class for the app's fragments that ties each one to an app session. onCreate resolves the
 * session index, fetches the session and its asset manager, then adds a synthetic favorites tour
 * to the shared content if one is missing. resourceString resolves the description keys subclasses
 * read. The launch helpers put the session index into every started activity. newActivityLaunched
 * blocks repeated launches until the next onResume. Subclasses supply initDesign and
 * initContentViews.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    private final String TAG = "BaseFragment";

    /************************************************************************
     ******  Application session
     ************************************************************************/

    protected AppSession appSession;

    /************************************************************************
     ******  Managers
     ************************************************************************/

    public SMAAssetManager assetManager;

    /**
     * Stays 0 when neither the arguments nor a MainActivity host provide an index.
     */
    protected int appSessionIdx = 0;

    /************************************************************************
     ******  variables
     ************************************************************************/

    protected boolean newActivityLaunched = false;

    /************************************************************************
     ******  Life Cycle
     ************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Running in onCreate makes assetManager available before a subclass's onCreateView.
        initSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag on return lets the next launch go through.
        if(newActivityLaunched)
            newActivityLaunched = false;
    }

    /************************************************************************
     ******  Session methods
     ************************************************************************/

    public String resourceString(int resource) {
        // Ids of other resource types give null. An unknown id makes getResourceTypeName throw
        // Resources.NotFoundException.
        if(getResources().getResourceTypeName(resource).equals("string"))
            return getResources().getString(resource);
        else
            return null;
    }

    public void initSession() {
        Bundle bundle = getArguments();

        // An index passed in the arguments wins over the host activity's.
        if(bundle != null && bundle.getSerializable("extra_app_session_idx") != null)
            appSessionIdx = (Integer)bundle.getSerializable("extra_app_session_idx");
        else if(getActivity() instanceof MainActivity)
            appSessionIdx = ((MainActivity) getActivity()).getSessionIdx();

        appSession = MainApp.getSession(appSessionIdx);
        assetManager = appSession.assetManager;
        // initialize favorites
        initFavorites();
    }

    /**
     * Launch an activity and set a boolean to prevent abuse
     */

    public void startActivitySmartGuide(Class c, Bundle bundle){
        startActivitySmartGuide(c, bundle, appSessionIdx);
    }

    protected void startActivitySmartGuide(Class c, Bundle bundle, int sessionIdx){
        // Two taps before the user returns launch one activity; the flag clears only in onResume.
        if(!newActivityLaunched) {
            newActivityLaunched = true;
            Intent intent = new Intent(getActivity(), c);
            // The caller's bundle must be non-null and gains the session index key itself.
            bundle.putInt("extra_app_session_idx", sessionIdx);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public void startActivitySmartGuideNoHistory(Class c, Bundle bundle){
        Intent intent = new Intent(getActivity(), c);
        bundle.putInt("extra_app_session_idx", appSessionIdx);
        intent.putExtras(bundle);
        // This variant skips the launch guard and keeps the started activity out of the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    protected void startActivitySmartGuide(String className, Bundle bundle, int sessionIdx) {
        try {
            // The activity class is found by fully qualified name; an unknown name prints a stack
            // trace and launches nothing.
            Class c = Class.forName(className);
            startActivitySmartGuide(c, bundle, sessionIdx);
        } catch (ClassNotFoundException qe) {
            qe.printStackTrace();
        }
    }

    public void initFavorites() {
        String favoritesString = Favorites.getFavorites(getActivity().getApplicationContext());
        if (!favoritesString.isEmpty()) {
            // Entries are separated by "/" and each is split on ":"; its second part is the POI
            // index, so "a:12/b:7" yields 12 and 7.
            String[] favoritePOIs = favoritesString.split("/");
            boolean newFavs = true;

            for (Tour t : AppContent.getInstance().getTours()) {
                // A tour with idx -1 marks the favorites tour; if one exists, nothing is rebuilt,
                // so later fragments add no duplicate.
                if (t.idx == -1) {
                    newFavs = false;
                    break;
                }
            }

            if (newFavs) {
                Tour favs = new Tour();
                favs.pois_idx = new ArrayList<Integer>();
                favs.idx = -1;
                favs.title = "Favorites";
                favs.summary = "Favorite POIs";

                for (String fav : favoritePOIs) {
                    if (!fav.isEmpty()) {
                        String[] favString = fav.split(":");
                        // A part that is not a number throws NumberFormatException, and an entry
                        // without ":" throws ArrayIndexOutOfBoundsException; neither is caught
                        // here. Indices with no POI are skipped.
                        POI favPOI = AppContent.getInstance().getPOI(Integer.parseInt(favString[1]));
                        if (favPOI != null)
                            favs.pois_idx.add(favPOI.idx);
                    }
                }

                // The tour is appended to the shared content's tour list, so every screen reading
                // the tours sees it.
                AppContent.getInstance().getTours().add(favs);
            }
        }
    }

    /************************************************************************
     ******  Abstract methods
     ************************************************************************/

    protected abstract void initContentViews();
    /**
     * Called by subclasses with their simple class name as the style lookup key.
     */
    protected abstract void initDesign(String className);
}
