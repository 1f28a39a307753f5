/*
 * Shows the children of one view controller as pages of a non-swipeable pager with a horizontal
 * flip transition, moved only by the activity's shared action button. onCreateView builds the
 * pager from the controller serialized in the arguments. onResume, also reached through
 * setUserVisibleHint when the page becomes visible, sets the toolbar title from the current child
 * and rebinds the action button. Each press advances one page, wrapping from the last back to the
 * first, and updates the title and icon together.
 */
package fr.solrivo.smartguide.ui.fragment.container;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.pager.Transition;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;

import java.util.List;

public class FlipFragment extends BaseFragment {

    private String TAG = "FlipFragment";

    protected View view;
    protected ViewControllerDescription viewController;
    /**
     * Copied from the controller's idx in initContentViews and then used as the pager's view id.
     */
    protected int eventIdx = 0;
    protected List<Fragment> fragmentList;
    protected SMAViewPager pager = null;
    protected ImageButton btnAction;
    protected List<String> flipIcons;

    public FlipFragment() {}

    public static FlipFragment newInstance() {
        return new FlipFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_flip, container, false);
        // initContentViews looks the pager up inside view, so the layout has to be inflated before
        // it runs.
        initContentViews();
        initDesign(getClass().getName());
        return view;
    }


    // Called when the fragment visibility change :
    // - when scrolling between consecutive fragments
    // - when navigating with backstack
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // onResume is only re-run for an already resumed fragment; a hint that arrives earlier is
        // picked up by the real onResume, which checks the same flag.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // prevent a fragment to think it is visible when it is not.

        if (!getUserVisibleHint()) {
            return;
        }

        // The title is the default_title description of the child controller at the pager's
        // current position, so the ordered children and fragmentList are read index for index.
        if (pager != null) {
            ((MainActivity) getActivity()).setToolbarTitle(null, (String) viewController.getOrderedViewControllerChildren(getActivity()).get(pager.getCurrentItem()).getDescription(resourceString(R.string.default_title)));
            initActionButton();
        }
    }

    // MARK: - Internal

    @Override
    protected void initContentViews() {
        if (getArguments() != null) {
            viewController = (ViewControllerDescription) getArguments().getSerializable("extra_view_controller");
        }

        pager = view.findViewById(R.id.pager_flip);

        if (viewController != null) {
            eventIdx = viewController.getIdx();
            // The children list is only tested for null here; the fragments themselves come from
            // StructureManager.
            List<Integer> children = (List<Integer>) viewController.getDescription(resourceString(R.string.default_view_controllers));
            if (children != null) {

                fragmentList = StructureManager.getOrderedFragmentChildren(viewController, getActivity(), appSessionIdx);
                pager.setId(eventIdx);

                // With swiping off, pages change only through the action button listener.
                pager.swipeable(false);

                pager.fragmentManager(getChildFragmentManager())
                        .transformer(Transition.FLIP_HORIZONTAL)
                        .setFragments(fragmentList)
                        .create();
                // A limit of size minus one keeps every page attached, so flipping round the cycle
                // does not rebuild pages.
                pager.setOffscreenPageLimit(fragmentList.size() - 1);
            }
        }
    }

    @Override
    protected void initDesign(String className) {

    }

    /**
     * Runs on every visible onResume, so the icon list is fetched, rotated and bound again each
     * time.
     */
    private void initActionButton() {
        // init flip navigation button
        btnAction = getActivity().findViewById(R.id.btn_action);
        btnAction.setVisibility(View.VISIBLE);
        // get list of viewControllers icon from asset, remove first icon, add it as last icon
        this.flipIcons = viewController.getChildrenIcons(getActivity());
        // Rotating by one makes page i show the icon of entry i+1: icons [A, B, C] become [B, C,
        // A], so page 0 shows B and the last page shows A, the page a press leads to.
        flipIcons.add(flipIcons.remove(0));

        if (btnAction != null) {
            btnAction.setImageDrawable(assetManager.getDrawable(flipIcons.get(pager.getCurrentItem())));
            btnAction.setScaleType(ImageView.ScaleType.FIT_CENTER);
            btnAction.setBackground(assetManager.getStateListDrawable()
                    .pressed(appSession.COLOR_TINT_SELECTED)
                    .focused(appSession.COLOR_TINT_SELECTED)
                    .selected(appSession.COLOR_TINT_SELECTED)
                    .inverse(appSession.BACKGROUND_NAVBAR));
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager != null) {

                        // With three pages, a press on page 2 wraps to page 0, while a press on
                        // page 0 or 1 moves to the next page.
                        if (pager.getCurrentItem() == fragmentList.size() - 1) {
                            // set pager to first item
                            pager.setCurrentItem(0);
                            // set new title from new current fragment found ViewController
                            ((MainActivity) getActivity()).setToolbarTitle(null, (String) viewController.getOrderedViewControllerChildren(getActivity()).get(0).getDescription(resourceString(R.string.default_title)));
                        } else {
                            // else increment pager item
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                            // set new title from new current fragment found ViewController
                            ((MainActivity) getActivity()).setToolbarTitle(null, (String) viewController.getOrderedViewControllerChildren(getActivity()).get(pager.getCurrentItem()).getDescription(resourceString(R.string.default_title)));

                        }
                        // The icon is read after the move, so it again shows the icon of the page
                        // one step ahead.
                        if (flipIcons != null) {
                            btnAction.setImageDrawable(assetManager.getDrawable(flipIcons.get(pager.getCurrentItem())));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape is refused by asking the activity for portrait whenever it arrives.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
