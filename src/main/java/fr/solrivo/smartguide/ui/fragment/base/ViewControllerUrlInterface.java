/*
 * Handles URL-triggered actions for a POIBaseFragment. Only onLaunchViewController acts: it
 * replaces the current screen with the view controller found at the given index. Every other
 * callback has an empty body, so those actions are ignored here.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import androidx.fragment.app.FragmentActivity;

import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.StructureManagerKt;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import java.util.Objects;

class ViewControllerUrlInterface implements UrlInterface {

    ViewControllerUrlInterface(POIBaseFragment fragment){this.fragment=fragment;}
    final POIBaseFragment fragment;

    @Override
    public void onSkipIntroduction() {
    }

    @Override
    public void onStartAudio(String url) {
    }

    @Override
    public void onLaunchTranscript() {
    }

    @Override
    public void onLaunchSlideshow() {
    }

    @Override
    public void onLaunchRelatedPois() {
    }

    @Override
    public void onLaunchPoi(int idx) {
    }

    @Override
    public void onLaunchExternalWebPage() {
    }

    @Override
    public void onStartVideo(String url) {
    }

    @Override
    public void onStartMediaImage() {
    }

    @Override
    public void onLaunchViewController(int idx) {
        // The fragment must be attached and its activity must be a MainActivity; otherwise
        // requireNonNull throws NullPointerException or the cast throws ClassCastException.
        FragmentActivity activity = fragment.getActivity();
        Objects.requireNonNull(activity);
        MainActivity mainActivity = (MainActivity) activity;
        // If no description matches idx and null comes back, the next line throws
        // NullPointerException before any fragment change.
        ViewControllerDescription viewController = StructureManagerKt.getViewControllerByIdx(idx);
        Objects.requireNonNull(viewController);
        mainActivity.replaceFragment(viewController, null, FragmentAnimation.NULL, true);
    }

    @Override
    public void onStartDefaultAction() {
    }

    @Override
    public void onLaunchMap() {
    }
}
