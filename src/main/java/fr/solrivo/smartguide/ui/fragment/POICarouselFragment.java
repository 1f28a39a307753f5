/*
 * Shows a POI's additional images in a cover-flow carousel that starts at the POI's main photo.
 * The images are ordered from that photo onward, wrapping around to the start. Two parallel lists
 * are built, one of media and one of image names, so an adapter position maps to the same media.
 * Scrolling to an image shows that media's HTML summary in the short text view. onCreateView
 * styles the view and then fills it, and onDestroyView drops the view reference.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.widgetcontroller.coverflow.CoverFlowAdapter;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;
import java.util.List;

public class POICarouselFragment extends POIBaseFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment POICarouselFragment.
     */
    public static POICarouselFragment newInstance() {
        return new POICarouselFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_poi_slideshow, container, false);
        // Design is applied before the content is filled in.
        initDesign(this.getClass().getSimpleName());
        initContentViews();

        return view;
    }

    @Override
    protected void initContentViews(){
        super.initContentViews();

        coverflowGallery = view.findViewById(R.id.coverflow);
        if (coverflowGallery != null){

            List<String> listImages = new ArrayList<>();
            // Only media with the additional role and the image category are shown.
            final List<Media> mediaImageListOrdered = restrictedTourPOI.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage);
            final List<Media> mediaImageList = new ArrayList<>();

            // An empty list gives 0, and the loop below then never runs, so the modulo never
            // divides by zero.
            int firstImagePosition = getFirstImagePositionToShow(mediaImageListOrdered);
            for(int i=0; i<mediaImageListOrdered.size() ; i++){
                // Reorder the images so that the list starts at the main photo and wraps around
                firstImagePosition = firstImagePosition % mediaImageListOrdered.size();
                // mediaImageList stays index-aligned with listImages, which the scroll listener
                // relies on to find the summary for a position.
                mediaImageList.add(AppContent.getInstance().getMedia(mediaImageListOrdered.get(firstImagePosition).idx));
                listImages.add(Utils.getImageNameToLoad(AppContent.getInstance().getMedia(mediaImageListOrdered.get(firstImagePosition).idx).filename, 3, assetManager));
                firstImagePosition++;
            }

            CoverFlowAdapter adapter = new CoverFlowAdapter(getActivity(), assetManager, listImages);
            coverflowGallery.setAdapter(adapter);
            coverflowGallery.setReflectionOpacity(0);
            // Position 0 holds the main photo after the reordering above.
            coverflowGallery.scrollToPosition(0);

            coverflowGallery.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener() {
                @Override
                public void onScrolledToPosition(int position) {
                    // The position indexes mediaImageList, which is ordered like the adapter's
                    // images. The summary is rendered as HTML.
                    POICarouselFragment.this.shortTextPOI.setText(Html.fromHtml(mediaImageList.get(position).summary));
                }

                @Override
                public void onScrolling() {}
            });
        }
    }

    /**
     * Find the position of the main photo in the list.
     * If it isn't in the list, take the first position by default (position = 0)
     * @param mediasList the list of medias
     * @return the position of the first image to show
     */
    protected int getFirstImagePositionToShow(List<Media> mediasList){
        // Media are matched by idx. When the main photo is not in the list, the result stays 0.
        int firstPositionImageToShow = 0;
        int cpt = 0;
        for (Media media : mediasList) {
            if (media.idx == restrictedTourPOI.mainPhoto().idx) {
                firstPositionImageToShow = cpt;
                break;
            }
            cpt++;
        }
        return firstPositionImageToShow;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape is refused by forcing the activity back to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the inflated view, which onCreateView assigns again when the view is recreated.
        view = null;
    }
}
