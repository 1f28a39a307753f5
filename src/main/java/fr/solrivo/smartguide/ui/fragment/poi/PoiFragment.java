package fr.solrivo.smartguide.ui.fragment.poi;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.ui.activity.minor.NavbarActivity;

/**
 * View controller for the POI layout
 */
public class PoiFragment extends Fragment implements PoiPresenter.PresenterInterface {
  private String TAG = PoiFragment.class.getSimpleName();
  private PoiPresenter poiPresenter;
  private ScrollView scrollLayout;
  private RelativeLayout loaderLayout;
  private RelativeLayout errorLayout;
  private LinearLayout textLayout;
  private RelativeLayout imageLayout;
  private LinearLayout iconsLayout;
  /**
   * Tracks the toolbar background: 0 while it is transparent over the banner, 1 once it has been
   * painted with the primary color.
   */
  private int scrollState = 0;
  /** Added to the window's view tree with the view, and removed with it in onDestroyView. */
  private ViewTreeObserver.OnScrollChangedListener scrollListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The presenter is created and bound before onCreateView, because init() there reads the
    // fragment through it.
    poiPresenter = new PoiPresenter();
    poiPresenter.bind(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_poi, container, false);

    scrollLayout = v.findViewById(R.id.fragment_poi_scroll_layout);
    loaderLayout = v.findViewById(R.id.fragment_poi_loader_layout);
    errorLayout = v.findViewById(R.id.fragment_poi_error_layout);
    textLayout = v.findViewById(R.id.fragment_poi_text_layout);
    imageLayout = v.findViewById(R.id.fragment_poi_image_layout);
    iconsLayout = v.findViewById(R.id.fragment_poi_icons_layout);

    // init() runs after every layout field is assigned, since loadData and hideLoader write into
    // those views.
    poiPresenter.init();

    // The listener compares the scroll offset with the banner height and only calls the activity
    // when the state flips, so the toolbar color is not reset on every scroll event.
    scrollListener = () -> {
      // Assumes the hosting activity is a NavbarActivity; any other host fails this cast on the
      // first scroll.
      NavbarActivity activity = (NavbarActivity) getActivity();

      // The strict comparisons leave a dead band: at exactly the banner height neither branch runs
      // and the current state is kept.
      if (scrollLayout.getScrollY() < imageLayout.getHeight() && scrollState == 1) {
        activity.unsetToolbarBackground(getResources().getColor(R.color.transparent));
        scrollState = 0;
      } else if(scrollLayout.getScrollY() > imageLayout.getHeight() && scrollState == 0) {
        scrollState = 1;
        activity.setToolbarBackground(getResources().getColor(R.color.colorPrimary));
      }
    };
    scrollLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

    return v;
  }

  @Override
  public void onDestroyView() {
    // The listener sits on the window's view tree, which outlives this view; the view may already
    // be out of the window here, so the listener is removed through the window's decor view.
    requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    poiPresenter.unbind();
    // The presenter reference is dropped after unbind so a late callback cannot reach a destroyed
    // fragment through it.
    poiPresenter = null;
  }

  /**
   * Show the loader view between its loading
   */
  @Override
  public void showLoader() {
    // The loader and the content views are mutually exclusive; every content block is hidden while
    // loading.
    loaderLayout.setVisibility(RelativeLayout.VISIBLE);
    textLayout.setVisibility(RelativeLayout.GONE);
    imageLayout.setVisibility(RelativeLayout.GONE);
    iconsLayout.setVisibility(RelativeLayout.GONE);
  }

  /**
   * Hide the loader view when it's loaded
   */
  @Override
  public void hideLoader() {
    textLayout.setVisibility(RelativeLayout.VISIBLE);
    imageLayout.setVisibility(RelativeLayout.VISIBLE);
    iconsLayout.setVisibility(RelativeLayout.VISIBLE);
    loaderLayout.setVisibility(RelativeLayout.GONE);
  }

  @Override
  public void loadData(POI poi, Drawable bannerImageDrawable) {
    ImageView imageView = imageLayout.findViewById(R.id.partial_poi_image_imageview);

    imageView.setImageDrawable(bannerImageDrawable);

    TextView title = textLayout.findViewById(R.id.partial_poi_text_title);
    TextView subtitle = textLayout.findViewById(R.id.partial_poi_text_subtitle);
    TextView longText = textLayout.findViewById(R.id.partial_poi_text_body);

    // Empty or missing fields hide their TextView instead of leaving a blank gap.
    if (poi.title != null && !poi.title.isEmpty()) {
      title.setText(poi.title);
    } else {
      title.setVisibility(View.GONE);
    }

    if (poi.subtitle != null && !poi.subtitle.isEmpty()) {
      subtitle.setText(poi.subtitle);
    } else {
      subtitle.setVisibility(View.GONE);
    }

    if (poi.long_text != null && !poi.long_text.isEmpty()) {
      // The body is stored as HTML and is rendered with its markup as spans.
      Spanned result = Html.fromHtml(poi.long_text);
      SpannableString spannable = new SpannableString(result);

      longText.setText(spannable, TextView.BufferType.SPANNABLE);
    } else {
      longText.setVisibility(View.GONE);
    }
  }

  /**
   * Show the error layout and display the error message sent by parameter
   * @param message the message displayed on the view
   */
  @Override
  public void showError(String message) {
    // Only the loader is hidden here; content views keep whatever visibility they had.
    loaderLayout.setVisibility(RelativeLayout.GONE);
    errorLayout.setVisibility(RelativeLayout.VISIBLE);

    TextView errorMessage = errorLayout.findViewById(R.id.partial_error_message);
    errorMessage.setText(message);
  }
}
