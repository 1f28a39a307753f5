/*
 * Shows the children of one view controller as tabs, either over a view pager or, when the
 * controller's tabMode description is fragmentContainer, by swapping fragments in a
 * FragmentContainer on tab selection. onCreateView runs initDesign before initContentViews, so the
 * tab colours, background and font read from the controller are in place before the tabs are
 * built. In pager mode with a beacon map among the pages, the fragment registers as a beacon
 * listener with MainActivity, drops that registration in onPause and restores it in onResume.
 * Detected beacons then move the pager to the map whose tour index matches the beacon.
 */
package fr.solrivo.smartguide.ui.fragment.container;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.Beacon;
import fr.solrivo.smartguide.data.beacon.BeaconMapListener;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout;
import fr.solrivo.smartguide.ui.components.tab.SMATabMode;
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment;
import fr.solrivo.smartguide.ui.fragment.MapFragment;
import fr.solrivo.smartguide.ui.fragment.MapboxFragment;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.widgetcontroller.layout.FragmentContainer;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;
import fr.solrivo.smartguide.widgetcontroller.text.SwitchTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a Fragment-Tab-Container
 * Call newInstance() to get an instance of this Fragment
 */

public class TabFragment extends BaseFragment implements BeaconMapListener {

    private String TAG = "TabFragment";

    protected View view;
    protected ViewControllerDescription viewController;

    protected int eventIdx = 0;
    protected List<Fragment> fragmentList;

    protected SMATabLayout tab;
    protected SMAViewPager pager;
    protected FragmentContainer fragmentContainer;
    protected SwitchTitleView switchTitleView;
    /**
     * The tab colour, background, selector and font fields are defaults that initDesign replaces
     * with any matching description found on the controller.
     */
    protected String COLOR_TAB_SELECTED = "#000000";
    protected String COLOR_TAB_UNSELECTED = "#DDDDDD";
    protected String TAB_BACKGROUND = "#FFFFFF";
    protected String COLOR_SELECTOR_TAB = "#FFFFFF";
    protected String FONT_TAB_TITLE = "";
    /**
     * Last candidate beacon that moved the pager, so the same beacon does not keep forcing the
     * same page.
     */
    private Beacon currentBeacon = null;

    public TabFragment() {
    }

    public static TabFragment newInstance() {
        return new TabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab, container, false);
        // initDesign must run first: it fills COLOR_TAB_SELECTED and COLOR_TAB_UNSELECTED, which
        // the tab builders in initContentViews read.
        initDesign(this.getClass().getName());
        initContentViews();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).removeBeaconMapListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again after onPause, as initContentViews registers it: pager mode with a
        // beacon map among the tabs.
        if (fragmentList != null && fragmentContainer == null) {
            for (Fragment fragment : fragmentList) {
                if (fragment.getClass() == MapBeaconFragment.class) {
                    ((MainActivity) getActivity()).addBeaconMapListener(this);
                }
            }
        }
    }

    @Override
    protected void initContentViews() {
        if (getArguments() != null) {
            viewController = (ViewControllerDescription) getArguments().getSerializable("extra_view_controller");
        }
        tab = view.findViewById(R.id.tab_frag);
        pager = view.findViewById(R.id.pager_frag);
        boolean mapBeaconFragment = false;

        if (viewController != null) {
            eventIdx = viewController.getIdx();
            List<Integer> children = (List<Integer>) viewController.getDescription(resourceString(R.string.default_view_controllers));
            if (children != null) {

                fragmentList = StructureManager.getOrderedFragmentChildren(viewController, getActivity(), appSessionIdx);
                // A missing tabMode, or any value other than fragmentContainer, selects pager
                // mode.
                if( viewController.getDescription("tabMode") == null
                || !viewController.getDescription("tabMode").equals("fragmentContainer")) {

                    pager.fragmentManager(getChildFragmentManager())
                            .setFragments(fragmentList)
                            .create();

                    for (Fragment fragM : fragmentList) {

                        if (fragM instanceof MapBeaconFragment) {
                            mapBeaconFragment = true;
                            // keep every page in memory when a beacon map is present
                            pager.setOffscreenPageLimit(fragmentList.size()-1);
                            break;
                        }
                    }

                    if (!mapBeaconFragment) {
                        // Without a beacon map only the neighbouring pages stay attached.
                        pager.setOffscreenPageLimit(1);
                    }

                    pager.setId(eventIdx);
                    // The tab layout is bound to the pager here, so tab taps and page changes
                    // follow each other without a listener.
                    tab.titles(getTabTitles())
                            .stateListColorTitle(assetManager.getStateListColor()
                                    .selected(COLOR_TAB_SELECTED)
                                    .inverse(COLOR_TAB_UNSELECTED))
                            .viewPager(pager)
                            .textSize(15)
                            .create(SMATabMode.VERTICAL);

                    // These flags make only the first map of each kind act; later maps of the same
                    // kind are passed over.
                    boolean obsEventFound = false;
                    boolean obsBeaconFound = false;
                    for (Fragment fragment :
                            fragmentList) {

                        // && binds tighter than ||, so this reads as a first MapFragment or a
                        // first MapboxFragment; getClass() equality means subclasses of either do
                        // not match.
                        if (fragment.getClass() == MapFragment.class && !obsEventFound
                                || fragment.getClass() == MapboxFragment.class && !obsEventFound) {
                            pager.swipeable(false);
                            obsEventFound = true;
                        } else if (fragment.getClass() == MapBeaconFragment.class && !obsBeaconFound) {
                            // The beacon listener is added once per build, however many beacon
                            // maps the list holds.
                            pager.swipeable(false);
                            ((MainActivity) getActivity()).addBeaconMapListener(this);
                            obsBeaconFound = true;

                        }
                        // Every beacon map, the first one included, gets the tour of its arguments.
                        if(fragment instanceof MapBeaconFragment
                                && fragment.getArguments() != null
                                && fragment.getArguments().getSerializable("extra_view_controller") != null) {
                            ((MapBeaconFragment) fragment).setTourIdx(
                                    (Integer) ((ViewControllerDescription) fragment.getArguments().getSerializable("extra_view_controller")).getDescription(this.getResources().getString(R.string.global_tour))
                            );
                        }
                    }
                }

                /* Consecutive fragments are not managed with transition aka 'fragmentContainer' */
                else {
                    // In this mode the tabs are not bound to any pager, so the
                    // OnTabSelectedListener below is what changes the content.
                    pager.setVisibility(View.GONE);
                    fragmentContainer = view.findViewById(R.id.fragment_layout);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    fragmentContainer.initData(fragmentList, eventIdx);
                    // The first child is shown before any tab is selected, so the list needs at
                    // least one fragment here.
                    fragmentContainer.replaceCurrentFragment(fragmentList.get(0), FragmentAnimation.NULL);
                    tab.titles(getTabTitles())
                            .icons(emptyTabIcons())
                            .stateListColorTitle(assetManager.getStateListColor()
                                    .selected(COLOR_TAB_SELECTED)
                                    .inverse(COLOR_TAB_UNSELECTED))
                            .textSize(15)
                            .create(SMATabMode.VERTICAL);
                    tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tabTouched) {
                            // The tab position is used as the index into the list handed to
                            // initData, so tabs and fragments have to stay in the same order.
                            fragmentContainer.replaceCurrentFragment(tabTouched.getPosition(), FragmentAnimation.NULL);
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                }

                // With four or more children the tab bar scrolls; with three or fewer the tab mode
                // is left as it is.
                if (fragmentList.size() > 3) {
                    tab.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }
        }
    }

    @Override
    protected void initDesign(String className) {
        // Reads the arguments itself because it runs before initContentViews has set
        // viewController.
        if (getArguments() != null) {
            viewController = (ViewControllerDescription) getArguments().getSerializable("extra_view_controller");
        }

        if (viewController != null) {
            if (viewController.getDescription(resourceString(R.string.tab_color_tab_selected)) != null) {
                COLOR_TAB_SELECTED = (String) viewController.getDescription(resourceString(R.string.tab_color_tab_selected));
            }

            if (viewController.getDescription(resourceString(R.string.tab_color_tab_unselected)) != null) {
                COLOR_TAB_UNSELECTED = (String) viewController.getDescription(resourceString(R.string.tab_color_tab_unselected));
            }

            if (viewController.getDescription(resourceString(R.string.bkg_tab_bar)) != null) {
                TAB_BACKGROUND = (String) viewController.getDescription(resourceString(R.string.bkg_tab_bar));
            }

            if (viewController.getDescription(resourceString(R.string.tab_font_tab_title)) != null) {
                FONT_TAB_TITLE = (String) viewController.getDescription(resourceString(R.string.tab_font_tab_title));
            }

            if (viewController.getDescription(resourceString(R.string.tab_color_selector)) != null) {
                COLOR_SELECTOR_TAB = (String) viewController.getDescription(resourceString(R.string.tab_color_selector));
            }

            tab = view.findViewById(R.id.tab_frag);
            // A value starting with # is parsed as a colour; any other value is used as an asset
            // name for a background drawable.
            if (TAB_BACKGROUND.startsWith("#")) {
                tab.setBackgroundColor(Color.parseColor(TAB_BACKGROUND));
            } else {
                tab.setBackground(assetManager.getDrawable(TAB_BACKGROUND));
            }
            // Unlike the background, the selector colour is always passed to Color.parseColor,
            // which throws IllegalArgumentException on a string it cannot parse.
            tab.setSelectedTabIndicatorColor(Color.parseColor(COLOR_SELECTOR_TAB));
            tab.typeFace(assetManager.getTypeFace(FONT_TAB_TITLE));

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds one title per child index in the controller's default_view_controllers list, taken
     * from that child's default_title description.
     */
    protected List<String> getTabTitles(){
        List<Integer> tabs = (List<Integer>) this.viewController.getDescription(getActivity().getResources().getString(R.string.default_view_controllers));
        List<String> titles = new ArrayList<>();
        for(int viewCtl : tabs){
            // An index that matches no view controller has no fragment, so it gets no tab either.
            if (AppStructure.getInstance().getViewControllerDescription(viewCtl) != null)
                titles.add((String) AppStructure.getInstance().getViewControllerDescription(viewCtl).getDescription(getActivity().getResources().getString(R.string.default_title)));
        }
        return titles;
    }

    /**
     * Calls getTabTitles again, so it yields exactly one null entry per title.
     */
    protected List<Drawable> emptyTabIcons() {
        List<Drawable> icons = new ArrayList<>();
        for (String ignored : this.getTabTitles()) {
            icons.add(null);
        }
        return icons;
    }

    /**
     * fragIdx goes up for every fragment, not only maps, so it is the page position: for
     * [MapFragment, list page, beacon map with tour 4] and tourIdx 4 the pager moves to 2. The
     * candidate beacon comes from MainActivity, and the comparison is by reference.
     */
    protected void setMapBeaconFragmentWithTourIdx(int tourIdx){

        int fragIdx = 0;
        for(Fragment fragment : fragmentList){
            if(fragment instanceof MapBeaconFragment){
                MapBeaconFragment map = (MapBeaconFragment)fragment;
                Beacon beacon = ((MainActivity) getActivity()).getCandidateBeacon();
                if(map.getTourIdx() == tourIdx && beacon!=currentBeacon){
                    currentBeacon = beacon;
                    pager.setCurrentItem(fragIdx);
                    break;
                }
            }
            fragIdx++;
        }

    }

    @Override
    public void onBeaconDetected(Beacon beacon) {
        // Only the beacon's tour index is passed on; the beacon compared against currentBeacon is
        // the activity's candidate beacon.
        setMapBeaconFragmentWithTourIdx(beacon.tour_idx);
    }

    @Override
    public void noBeaconDetected() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same portrait lock as the flip container: a landscape configuration makes the activity
        // request portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
