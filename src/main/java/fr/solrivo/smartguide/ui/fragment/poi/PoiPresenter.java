/*
 * Presenter for the POI screen. bind stores the fragment and a session. init then reads a
 * view-controller description from the fragment's arguments, looks up the POI at its "poiIdx",
 * resolves the banner image through the session's asset manager and pushes both to the fragment. A
 * missing description or a negative index leads to showError with a load-failure string instead.
 * unbind drops both references, so init must run after bind and before unbind.
 */
package fr.solrivo.smartguide.ui.fragment.poi;

import android.graphics.drawable.Drawable;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

public class PoiPresenter {
  private PoiFragment view;
  private AppSession session;

  /**
   * Bind the view and the presenter together
   *
   * @param view: PoiFragment
   */
  public void bind(PoiFragment view) {
    this.view = view;
    // The session supplies the asset manager that init uses to pick and load the banner image.
    session = MainApp.getSession(0);
  }

  /**
   * Unbind the view from the presenter
   */
  public void unbind() {
    view = null;
    session = null;
  }

  public void init() {
    ViewControllerDescription viewControllerDescription = (ViewControllerDescription) view.getArguments().getSerializable("extra_view_controller");

    if (viewControllerDescription != null) {
      // The value is cast straight to int, so it must be stored as an Integer under "poiIdx".
      int poiIdx = (int) viewControllerDescription.getDescription("poiIdx");

      // A negative index means there is no POI to show; the error view then replaces the loader.
      if (poiIdx >= 0) {
        POI poi = AppContent.getInstance().getPOI(poiIdx);
        Media bannerImageMedia = poi.mediaWithRoleAndCategory(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryImage);
        String bannerImageUrl = Utils.getImageNameToLoad(bannerImageMedia.filename, 3, session.assetManager);
        SMADrawable bannerImageDrawable = session.assetManager.getDrawable(bannerImageUrl);

        view.loadData(poi, bannerImageDrawable);
        // loadData fills the views before hideLoader makes them visible.
        view.hideLoader();
      } else {
        view.showError(view.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT));
      }
    } else {
      view.showError(view.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT));
    }
  }

  public interface PresenterInterface {
    void showLoader();

    void hideLoader();

    void loadData(POI poi, Drawable bannerImageDrawable);

    void showError(String message);
  }
}
