/*
 * Builds a list or grid screen from a ViewControllerDescription passed in the fragment arguments.
 * Subclasses supply the rows through getDataView and handle taps in onItemClick. onCreateView
 * inflates the layout; initContentViews reads the column count and hands the rows and a binder to
 * SMAListView; initDesign copies style values from the description into the upper-case fields;
 * initListView then adjusts the grid margins. Each bound row goes through onBindView, which picks
 * a bind method from the row's layout resource, and those methods share the style fields and the
 * base fragment's assetManager. While resumed, the fragment is registered with AppContent and
 * reloads its rows and the filter-result bar whenever the tour changes.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.TourChangedListener;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Base fragment for list screens
 */
public abstract class ListFragment extends BaseFragment implements TourChangedListener
{
    private String TAG = "ListFragment";

    /**
     * Root view inflated in onCreateView. Every later findViewById in this class goes through it,
     * so the init methods and onTourChangedListener need it set first.
     */
    protected View view;
    protected SMAListView listView;
    protected ViewControllerDescription viewController;
    /**
     * Column count read from the description. Any value above 1 turns on the grid margin in
     * initListView and the image press effect on each row.
     */
    protected int nbColumns = 1;
    /**
     * BACKGROUND_COLOR starts as null and BACKGROUND_IMAGE as empty, so initDesign touches the
     * background view only for values the description supplies.
     */
    protected String BACKGROUND_COLOR, BACKGROUND_IMAGE = "";
    /**
     * Asset name for cell backgrounds. When it is null or empty, setBackground builds the cell
     * background from LIST_BACKGROUND_CELLS_COLOR instead.
     */
    protected String LIST_BACKGROUND_CELLS_IMAGE  = "";
    protected String LIST_BACKGROUND_CELLS_COLOR  = "#ffffff";
    protected String LIST_COLOR_TITLE             = "#000000";
    protected String LIST_COLOR_SUBTITLE          = "#989898";
    protected String LIST_FONT_TITLE              = null;
    protected String LIST_FONT_SUBTITLE           = null;
    protected int LIST_SIZE_TITLE                 = 15 ;
    protected int LIST_SIZE_SUBTITLE              = 12 ;
    protected String LIST_FILE_ICON               = "icon_cellule.png";
    protected int IMAGE_SCALE_TYPE                = 0; // CENTER_CROP
    protected int IMAGE_CORNER_RADIUS             = 0;
    protected int IMAGE_MARGIN                    = 10 ;
    /**
     * 0 means unset. bindDefault replaces it with 96 the first time it shows an image, and the
     * field keeps that value for every later row.
     */
    protected int IMAGE_SIZE                      = 0;
    protected String LIST_HEADER_BACKGROUND       = "#000000";
    protected int LIST_HEADER_SIZE                = 20;
    protected String LIST_HEADER_TEXT_COLOR       = "#ffffff";
    protected String LIST_HEADER_TEXT_FONT        = null;
    protected int LIST_HEADER_TEXT_SIZE           = 12;
    /**
     * Both separator colors may stay null. The touch listener then leaves the separator as it is
     * on press and restores the light_grey color resource on release.
     */
    protected String LIST_SEPARATOR_COLOR_ACTIVE  = null;
    protected String LIST_SEPARATOR_COLOR         = null;
    protected String LIST_GLOSSARY_COLOR_CARD     = "#ffffff";
    protected String LIST_GLOSSARY_COLOR_CARD_SELECTED     = "#cccccc";
    protected String PINTEREST_CARD_BACKGROUND    = "#ffffff";
    /**
     * -1 acts as a sentinel, not a height: setSeparator then keeps the layout's own height, and
     * bindDefault converts 0.5dp for the card's bottom margin.
     */
    protected int LIST_SEPARATOR_HEIGHT           = -1;       // По умолчанию 0,5dp
    /**
     * 1 shows and styles the separator in setSeparator; any other value makes it invisible.
     */
    protected int SEPARATOR_STYLE                 = 1;

    protected View backgroundView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(getLayout(), container, false);
        // The order matters. initContentViews sets viewController and nbColumns; initDesign fills
        // the style fields and reads the arguments again only if viewController is still null;
        // initListView then needs both nbColumns and IMAGE_MARGIN.
        initContentViews();
        initDesign(this.getClass().getSimpleName());
        initListView();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, and onPause removes it again. Tour changes therefore
        // reload the list only for a visible fragment, and AppContent keeps no reference to a
        // paused one.
        AppContent.getInstance().addTourChangedListener(ListFragment.this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppContent.getInstance().removeTourChangedListener(ListFragment.this);
    }

    @Override
    protected void initContentViews()
    {
        // Get view controller info
        Bundle extras = getArguments();
        // The description arrives as a Serializable under "extra_view_controller". With no
        // arguments or no such key, viewController stays null, the else branch only logs, and
        // listView is never assigned.
        if(extras != null) viewController = (ViewControllerDescription) extras.getSerializable("extra_view_controller");
        if(viewController != null)
        {
            // listView is assigned only here; initListView and onTourChangedListener use it
            // afterwards.
            listView = view.findViewById(R.id.list);
            // The description value must be an Integer for this cast. A missing key gives one
            // column, that is, a plain list.
            nbColumns = viewController.getDescription(resourceString(R.string.list_int_grid_column)) != null ? (int) viewController.getDescription(resourceString(R.string.list_int_grid_column)) : 1;
            final List<SMADataView> datas = getDataView();
            // size is captured once here and passed to every onBindView call, where bindCard
            // compares it with each row's position to find the last card.
            int size = datas.size();
            // The binder runs for each row view SMAListView binds. It fills the row through
            // onBindView and only then attaches the click and touch listeners.
            listView.initData(nbColumns, datas, (row, data) -> {
                onBindView(row, data, size);
                // The listener stays, so every tap on the row opens its item again.
                row.setOnClickListener(v -> {
                    onItemClick(data);
                });

                // Настройка цвета разделителя при нажатии строки
                row.setOnTouchListener((v, event) -> {
                    // Looked up at each event rather than captured, so the listener finds the
                    // separator in whatever layout the row has. Row layouts without a
                    // row_separator are left untouched.
                    View separatorView = v.findViewById(R.id.row_separator);
                    if (separatorView != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (LIST_SEPARATOR_COLOR_ACTIVE != null && !LIST_SEPARATOR_COLOR_ACTIVE.isEmpty()) {
                                    // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                                    // IllegalArgumentException on other text. The same holds for
                                    // every color string parsed in this class.
                                    separatorView.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR_ACTIVE));
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // No break here: ACTION_UP falls through to ACTION_CANCEL so the
                                // separator gets its idle color back; the row's own touch handling
                                // dispatches the click.
                            case MotionEvent.ACTION_CANCEL:
                                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty()) {
                                    separatorView.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                                } else {
                                    separatorView.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                }
                                break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the row's own touch handling
                    // still runs and reaches the click listener.
                    return false;
                });

                // A view holds one touch listener at a time. For grids this listener replaces the
                // separator listener set just above, and grid cells get the image darkening
                // instead.
                if(nbColumns > 1)
                {
                    // Настройка эффекта при нажатии
                    row.setOnTouchListener((v, event) -> {
                        ImageView image = v.findViewById(R.id.row_image);
                        // A cell without an image, or whose image is still loading, has no drawable.
                        if (image != null && image.getDrawable() != null) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // 0x77000000 is black at alpha 0x77 (119 of 255). With
                                    // SRC_ATOP it is drawn only over the image's opaque pixels,
                                    // darkening them by about 47% while pressed.
                                    image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                    // invalidate redraws the image so the filter change shows at
                                    // once.
                                    image.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // No break here: ACTION_UP falls through to ACTION_CANCEL so
                                    // the image loses its pressed look; the row's own touch
                                    // handling dispatches the click.
                                case MotionEvent.ACTION_CANCEL:
                                    image.getDrawable().clearColorFilter();
                                    image.invalidate();
                                    break;
                            }
                        }
                        return false;
                    });
                }
            });

            // Показываем число результатов, если есть активные теги, иначе скрываем панель фильтра
            if (AppContent.getInstance() != null && !AppContent.getInstance().getActiveTags().isEmpty()) {
                TextView filterResultTextView = view.findViewById(R.id.filter_result_text);
                // getQuantityString picks the plural form for size and inserts size as its
                // argument; for example, 3 selects the MATCHING_RESULT form for three.
                filterResultTextView.setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT, size, size));
            } else {
                View filterBarContainer = view.findViewById(R.id.filter_bar);
                // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
                filterBarContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            // Logged both to Logcat and to the SLF4J logger.
            Log.e(TAG, "Error initContentViews : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initContentViews : No view controller in structure");
        }
    }

    /**
     * Callback from AppContent, registered only between onResume and onPause. It uses view and
     * listView without checks, so it relies on onCreateView having run with a description present.
     */
    @Override
    public void onTourChangedListener()
    {
        // getDataView is asked again so the subclass can return the rows for the new tour.
        listView.reloadData(getDataView());

        // Обновляем число результатов, если есть активные теги, иначе скрываем панель фильтра
        final List<SMADataView> datas = getDataView();
        int size = datas.size();

        if (AppContent.getInstance() != null && !AppContent.getInstance().getActiveTags().isEmpty()) {
            TextView filterResultTextView = view.findViewById(R.id.filter_result_text);
            filterResultTextView.setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT, size, size));
            // Made visible explicitly, since an earlier call with no active tags may have set the
            // bar to GONE.
            view.findViewById(R.id.filter_bar).setVisibility(View.VISIBLE);
        } else {
            View filterBarContainer = view.findViewById(R.id.filter_bar);
            filterBarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initDesign(String selector)
    {
        Bundle extras = getArguments();
        // Arguments are read again only when initContentViews found no description; both methods
        // use the same key.
        if (extras != null && viewController == null) {
            viewController = (ViewControllerDescription) extras.getSerializable("extra_view_controller");
        }
        if (viewController == null) {
            Log.e(TAG, "Error initDesign : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initDesign : No view controller in structure");
            return;
        }
        // Each style key overrides its field only when the description has a value; otherwise the
        // default from the field declaration stays. Int keys need Integer values and string keys
        // need String values, or the cast throws ClassCastException.
        if (viewController.getDescription(resourceString(R.string.list_int_image_scale_type)) != null) {
            IMAGE_SCALE_TYPE = (int) viewController.getDescription(resourceString(R.string.list_int_image_scale_type));
        }
        if (viewController.getDescription(resourceString(R.string.list_int_image_radius)) != null) {
            IMAGE_CORNER_RADIUS = (int) viewController.getDescription(resourceString(R.string.list_int_image_radius));
        }
        if (viewController.getDescription(resourceString(R.string.list_int_image_margin)) != null) {
            IMAGE_MARGIN = (int) viewController.getDescription(resourceString(R.string.list_int_image_margin));
        }  else if (viewController.getDescription(resourceString(R.string.list_cell_type)) != null && (int) viewController.getDescription(resourceString(R.string.list_cell_type)) == 2) {
            IMAGE_MARGIN = 0;
        }
        if (viewController.getDescription(resourceString(R.string.list_int_image_size)) != null) {
            IMAGE_SIZE = (int) viewController.getDescription(resourceString(R.string.list_int_image_size));
        }
        if (viewController.getDescription(resourceString(R.string.list_bkg_cell_image)) != null) {
            LIST_BACKGROUND_CELLS_IMAGE = (String) viewController.getDescription(resourceString(R.string.list_bkg_cell_image));
        }
        if (viewController.getDescription(resourceString(R.string.list_bkg_cell_color)) != null) {
            LIST_BACKGROUND_CELLS_COLOR = (String) viewController.getDescription(resourceString(R.string.list_bkg_cell_color));
        }
        if (viewController.getDescription(resourceString(R.string.list_color_card_bkg)) != null)
        {
            LIST_GLOSSARY_COLOR_CARD = (String) viewController.getDescription(resourceString(R.string.list_color_card_bkg));
        }
        if (viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg)) != null)
        {
            LIST_GLOSSARY_COLOR_CARD_SELECTED = (String) viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg));
        }
        if (viewController.getDescription(resourceString(R.string.list_color_cell_title)) != null) {
            LIST_COLOR_TITLE = (String) viewController.getDescription(resourceString(R.string.list_color_cell_title));
        }
        if (viewController.getDescription(resourceString(R.string.list_color_cell_subtitle)) != null) {
            LIST_COLOR_SUBTITLE = (String) viewController.getDescription(resourceString(R.string.list_color_cell_subtitle));
        }
        if (viewController.getDescription(resourceString(R.string.list_font_cell_title)) != null) {
            LIST_FONT_TITLE = (String) viewController.getDescription(resourceString(R.string.list_font_cell_title));
        }
        if (viewController.getDescription(resourceString(R.string.list_font_cell_subtitle)) != null) {
            LIST_FONT_SUBTITLE = (String) viewController.getDescription(resourceString(R.string.list_font_cell_subtitle));
        }
        if (viewController.getDescription(resourceString(R.string.list_size_cell_title)) != null) {
            LIST_SIZE_TITLE = (int) viewController.getDescription(resourceString(R.string.list_size_cell_title));
            // The raw value goes through Utils.getCorrectedTitleFontSize with the app structure,
            // and only the corrected value is kept. The subtitle below uses the default-size
            // correction instead.
            LIST_SIZE_TITLE = Utils.getCorrectedTitleFontSize(LIST_SIZE_TITLE, AppStructure.getInstance());
        }
        if (viewController.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null) {
            LIST_SIZE_SUBTITLE = (int) viewController.getDescription(resourceString(R.string.list_size_cell_subtitle));
            LIST_SIZE_SUBTITLE = Utils.getCorrectedDefaultFontSize(LIST_SIZE_SUBTITLE, AppStructure.getInstance());
        }
        if (viewController.getDescription(resourceString(R.string.list_bkg_header)) != null) {
            LIST_HEADER_BACKGROUND = (String) viewController.getDescription(resourceString(R.string.list_bkg_header));
        }
        if (viewController.getDescription(resourceString(R.string.list_color_header_text)) != null) {
            LIST_HEADER_TEXT_COLOR = (String) viewController.getDescription(resourceString(R.string.list_color_header_text));
        }
        if (viewController.getDescription(resourceString(R.string.list_font_header_text)) != null) {
            LIST_HEADER_TEXT_FONT = (String) viewController.getDescription(resourceString(R.string.list_font_header_text));
        }
        if (viewController.getDescription(resourceString(R.string.list_size_header_text)) != null) {
            // Header text size and header height are used as read, without the corrections applied
            // to the cell title and subtitle sizes.
            LIST_HEADER_TEXT_SIZE = (int) viewController.getDescription(resourceString(R.string.list_size_header_text));
        }
        if (viewController.getDescription(resourceString(R.string.list_size_header)) != null) {
            LIST_HEADER_SIZE = (int) viewController.getDescription(resourceString(R.string.list_size_header));
        }
        if (viewController.getDescription(resourceString(R.string.list_file_cell_icon)) != null) {
            LIST_FILE_ICON = (String) viewController.getDescription(resourceString(R.string.list_file_cell_icon));
        }

        // Background
        backgroundView = view.findViewById(R.id.background);
        if (viewController.getDescription(resourceString(R.string.list_background_image)) != null) {
            BACKGROUND_IMAGE = (String) viewController.getDescription(resourceString(R.string.list_background_image));
        }
        if (viewController.getDescription(resourceString(R.string.list_background_color)) != null) {
            BACKGROUND_COLOR = (String) viewController.getDescription(resourceString(R.string.list_background_color));
        }
        if (BACKGROUND_COLOR != null) {
            // The color is applied first. If an image is also given, the next step replaces the
            // whole background drawable, so the image is what shows.
            backgroundView.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        }
        if (BACKGROUND_IMAGE != null && !BACKGROUND_IMAGE.equals("")) {
            backgroundView.setBackground(assetManager.getDrawable(BACKGROUND_IMAGE));
        }
        if (this.viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background)) != null) {
            PINTEREST_CARD_BACKGROUND = (String) viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background));
        }
        if (this.viewController.getDescription(resourceString(R.string.list_separator_color)) != null) {
            LIST_SEPARATOR_COLOR = (String) viewController.getDescription(resourceString(R.string.list_separator_color));
        }
        if (this.viewController.getDescription(resourceString(R.string.list_separator_color_active)) != null) {
            LIST_SEPARATOR_COLOR_ACTIVE = (String) viewController.getDescription(resourceString(R.string.list_separator_color_active));
        }
        if (this.viewController.getDescription(resourceString(R.string.list_separator_height)) != null)
        {
            try
            {
                // Parsing the toString form accepts both an Integer and a numeric String. On
                // NumberFormatException the problem is only logged, and the height keeps its -1
                // default.
                LIST_SEPARATOR_HEIGHT = Integer.parseInt(viewController.getDescription(resourceString(R.string.list_separator_height)).toString());
            } catch(NumberFormatException e)
            {
                Log.d(TAG, "Structure : separatorHeight is not an integer ( "+e+" )");
            }
        }

        if (this.viewController.getDescription(resourceString(R.string.list_separator_style)) != null)
        {
            // Unlike the separator height, this value must already be an Integer for the cast.
            SEPARATOR_STYLE = (int) viewController.getDescription(resourceString(R.string.list_separator_style));
        }
    }

    private void initListView()
    {
        // With one column, the list keeps the margins from its XML layout.
        if(nbColumns > 1)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            // The list's parent must supply MarginLayoutParams for the cast above. Example:
            // IMAGE_MARGIN 10 with dpToPx returning 20 gives 10 px on the left and right of the
            // list; top and bottom become 0.
            params.setMargins(Utils.dpToPx(requireActivity(), IMAGE_MARGIN) / 2, 0, Utils.dpToPx(requireActivity(), IMAGE_MARGIN) / 2, 0);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Bind datas into row view
     *
     * @param row row view
     * @param data data of the row
     * @param size number of rows in the list
     */
    public void onBindView(View row, SMADataView data, int size)
    {
        try
        {
            // The row's layout resource selects the binder. list_row_menu and list_row_simple
            // share bindMenu, and layouts with no branch here, such as
            // list_main_default_no_margin_image from cell type 6, fall back to bindDefault.
            if(data.resourceViewIdx == R.layout.list_row_header) bindHeader(row, data);
            else if(data.resourceViewIdx == R.layout.list_row_default) bindDefault(row, data);
            else if(data.resourceViewIdx == R.layout.list_row_card) bindCard(row, data, size);
            else if(data.resourceViewIdx == R.layout.list_row_menu || data.resourceViewIdx == R.layout.list_row_simple) bindMenu(row, data);
            else if(data.resourceViewIdx == R.layout.list_row_card_lexique) bindLexique(row, data);
            else if(data.resourceViewIdx == R.layout.list_grid_default) bindDefaultGrid(row, data);
            else if(data.resourceViewIdx == R.layout.list_row_no_image) bindNoImage(row, data);
            else if(data.resourceViewIdx == R.layout.list_row_pinterest) bindPinterestList(row, data);
            else bindDefault(row, data);
        } catch (OutOfMemoryError err)
        {
            // An OutOfMemoryError during binding is caught here and does not leave the binder. The
            // row may stay partly bound, and System.gc only asks the VM for a collection.
            err.printStackTrace();
            System.gc();
        }
    }

    /**
     * Datas to be inserted in view
     */
    public abstract List<SMADataView> getDataView();

    /**
     * Return layout resource
     */
    protected int getLayout()
    {
        // Subclasses may return another layout, but the code in this class looks up list,
        // background, filter_result_text and filter_bar in it.
        return R.layout.fragment_list ;
    }

    /**
     * Callback on row click
     */
    public abstract void onItemClick(SMADataView data);

    /**
     * Return layout row resource
     */
    protected int getCellLayout(int listCellType)
    {
        // Maps the description's cell type code to a row layout: 0 to 8 are list rows, 101 is the
        // grid cell, and any other code, negative ones included, falls back to list_row_default.
        // For example, 3 gives list_row_menu, which onBindView binds with bindMenu.
        switch(listCellType)
        {
            case 0 : return R.layout.list_row_header;
            case 1 : return R.layout.list_row_default;
            case 2 : return R.layout.list_row_card;
            case 3 : return R.layout.list_row_menu;
            case 4 : return R.layout.list_row_card_lexique;
            case 5 : return R.layout.list_row_no_image;
            case 6 : return R.layout.list_main_default_no_margin_image;
            case 7 : return R.layout.list_row_pinterest;
            case 8 : return R.layout.list_row_simple;

            case 101 : return R.layout.list_grid_default;
            default : return R.layout.list_row_default;
        }
    }

    /**
     * Sets the pressable background of a row container, either from per-item asset files chosen by
     * tour and item index or from the cell color plus a pressed variant of it.
     */
    private void setBackground(Object tourIdx, Object dataIdx, LinearLayout container) {
        if (LIST_BACKGROUND_CELLS_IMAGE != null && !LIST_BACKGROUND_CELLS_IMAGE.equals("")) {
            if (!LIST_BACKGROUND_CELLS_IMAGE.startsWith("#")) {
                String idleDrawable   = LIST_BACKGROUND_CELLS_IMAGE;
                String baseDrawableName = idleDrawable;
                // split keeps the text before the first dot, and only names ending in ".png" are
                // cut. "cell.png" becomes "cell", "a.b.png" becomes "a", and "cell" stays as it is
                // and gets ".png" added below.
                if(baseDrawableName.endsWith(".png")) baseDrawableName = baseDrawableName.split("\\.")[0];
                String pressedDrawable;

                // Both indices must be Integer objects for the (int) casts. Example with base
                // "cell", tour 2 and item 5: the code tries cell_tour2_poi5.png, then
                // cell_poi5.png, then cell_tour2.png, and otherwise uses cell.png. The pressed
                // name is the chosen one with _active before ".png".
                if (tourIdx != null && dataIdx != null) {
                    // A non-null stream from getInputStream counts as the asset existing. Only the
                    // idle file is checked; the _active name is built without a check.
                    if(assetManager.getInputStream(baseDrawableName + "_tour" + (int) (tourIdx) + "_poi" + (int) (dataIdx) + ".png") != null) {
                        idleDrawable = baseDrawableName + "_tour" + (int) (tourIdx) + "_poi" + (int) (dataIdx) + ".png";
                        pressedDrawable = baseDrawableName + "_tour" + (int) (tourIdx) + "_poi" + (int) (dataIdx) + "_active.png";
                    }
                    else if(assetManager.getInputStream(baseDrawableName + "_poi" + (int) (dataIdx) + ".png") != null) {
                        idleDrawable = baseDrawableName + "_poi" + (int) (dataIdx) + ".png";
                        pressedDrawable = baseDrawableName + "_poi" + (int) (dataIdx) + "_active.png";
                    }
                    else if(assetManager.getInputStream(baseDrawableName + "_tour" + (int) (tourIdx) + ".png") != null) {
                        idleDrawable = baseDrawableName + "_tour" + (int) (tourIdx) + ".png";
                        pressedDrawable = baseDrawableName + "_tour" + (int) (tourIdx) + "_active.png";
                    }
                    else {
                        idleDrawable = baseDrawableName + ".png";
                        pressedDrawable = baseDrawableName + "_active.png";
                    }
                }
                else {
                    idleDrawable = baseDrawableName + ".png";
                    pressedDrawable = baseDrawableName + "_active.png";
                }

                container.setBackground(assetManager.getStateListDrawable()
                        .pressed(pressedDrawable)
                        .inverse(idleDrawable));
            }
        }
        else {
            String inverseColor = LIST_BACKGROUND_CELLS_COLOR;
            // The color must start with '#'. "#ffffff" splits to "ffffff" and becomes "#ccffffff",
            // the same color at alpha 0xcc (204 of 255) for the pressed state. Text without '#'
            // makes index 1 throw ArrayIndexOutOfBoundsException.
            String pressedColor = LIST_BACKGROUND_CELLS_COLOR.split("#")[1];
            pressedColor = "#cc" + pressedColor;
            container.setBackground(assetManager.getStateListDrawable()
                    .pressed(pressedColor)
                    .inverse(inverseColor));
        }
    }

    /**
     * Binder pour le style Header
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindHeader(View row, SMADataView data)
    {
        LinearLayout container = row.findViewById(R.id.row_container);
        if(LIST_HEADER_BACKGROUND != null)
        {
            // A header background starting with '#' is read as a color; anything else is loaded as
            // an asset name.
            if(LIST_HEADER_BACKGROUND.startsWith("#"))
                container.setBackground(assetManager.getColorDrawable(LIST_HEADER_BACKGROUND));
            else
                container.setBackground(assetManager.getDrawable(LIST_HEADER_BACKGROUND));
        }

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            if(data.getTitle() != null) title.setText(data.getTitle());
            if(LIST_HEADER_TEXT_FONT != null) title.setTypeface(assetManager.getTypeFace(LIST_HEADER_TEXT_FONT));
            if(LIST_HEADER_TEXT_COLOR != null) title.setTextColor(Color.parseColor(LIST_HEADER_TEXT_COLOR));
            // 0 keeps the layout's text size; any other value goes to setTextSize, which reads it
            // as sp.
            if(LIST_HEADER_TEXT_SIZE != 0) title.setTextSize(LIST_HEADER_TEXT_SIZE);
        }
        if(LIST_HEADER_SIZE != 0)
        {
            // The header height minus the text size is split evenly above and below the text.
            // Example: dpToPx giving 40 for 20 and a text size of 12 gives (40 - 12) / 2 = 14 px
            // on each side; integer division drops an odd pixel.
            int padding = (Utils.dpToPx(requireActivity(), LIST_HEADER_SIZE) - LIST_HEADER_TEXT_SIZE) / 2;
            container.setPadding(0, padding, 0, padding);
        }

        row.setClickable(false);
        // Disabled, so a tap on a header does not run the click listener that initContentViews
        // attaches after this binder returns.
        row.setEnabled(false);
    }

    /**
     * Binder pour le style Default
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindDefault(View row, SMADataView data)
    {
        LinearLayout container = row.findViewById(R.id.row_container);
        if(container != null) {
            // tourIdx and idx may be absent; setBackground then skips the per-item lookup and uses
            // the base asset names.
            setBackground(data.get("tourIdx"), data.get("idx"), container);
        }

        ImageView vImage = row.findViewById(R.id.row_image);
        // Images starting with "http" load from the network through Glide; others are resolved to
        // a local asset first, and Glide loads the resulting drawable.
        if(data.getImage() != null && !data.getImage().equals(""))
        {
            vImage.setVisibility(View.VISIBLE);
            setImageScaleType(vImage);
            if (data.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(data.getImage())
                        .into(vImage);
            }
            else {
                // Utils.getImageNameToLoad receives variant 1 here, while bindLexique passes 0 and
                // the grid and pinterest binders pass 2.
                SMADrawable dr = assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 1, assetManager)) ;
                Glide.with(requireActivity())
                        .load(dr)
                        .into(vImage);
            }
            CardView mCardView = row.findViewById(R.id.image_card);
            // This assigns the field itself, so the 96 default stays for every later row of this
            // fragment.
            if (IMAGE_SIZE == 0) IMAGE_SIZE = 96;

            // Separator height in px, added to the image card's bottom margin. -1 means 0.5dp is
            // converted instead.
            int sH = (LIST_SEPARATOR_HEIGHT == -1) ? Utils.dpToPx(requireActivity(), 0.5f) : LIST_SEPARATOR_HEIGHT;
            if (mCardView != null) {
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)mCardView.getLayoutParams());
                ViewGroup.LayoutParams imageParams = vImage.getLayoutParams();

                // Example with IMAGE_MARGIN 10 and IMAGE_SIZE 96, where dpToPx gives 20 and 192:
                // the card gets 20 px margins (plus sH at the bottom), and the image is 172 by 172
                // px. With margin 0, the card gets only an 8dp right margin plus sH, and the image
                // the full 192 px.
                if (IMAGE_MARGIN != 0) {
                    int margin = Utils.dpToPx(requireActivity(), IMAGE_MARGIN);
                    layoutParams.setMargins(margin, margin, margin, margin + sH);

                    imageParams.height = Utils.dpToPx(requireActivity(), IMAGE_SIZE) - margin;
                    imageParams.width = Utils.dpToPx(requireActivity(), IMAGE_SIZE) - margin;
                } else {
                    layoutParams.setMargins(0, 0, Utils.dpToPx(requireActivity(), 8f), sH);

                    imageParams.height = Utils.dpToPx(requireActivity(), IMAGE_SIZE);
                    imageParams.width = Utils.dpToPx(requireActivity(), IMAGE_SIZE);
                }

                mCardView.setLayoutParams(layoutParams);
                // Here the corner radius is converted from dp; bindDefaultGrid passes
                // IMAGE_CORNER_RADIUS unconverted.
                mCardView.setRadius(Utils.dpToPx(requireActivity(), IMAGE_CORNER_RADIUS));
                vImage.setLayoutParams(imageParams);
            }
        }
        else {
            vImage.setVisibility(View.GONE);
        }

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            // Titles pass through Html.fromHtml, so markup in the data is rendered, and '<' or '&'
            // must be escaped to show literally.
            if(data.getTitle() != null)
                title.setText(Html.fromHtml(data.getTitle()));
            if(LIST_FONT_TITLE != null)
                title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if(LIST_COLOR_TITLE != null)
                title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            if(LIST_SIZE_TITLE != 0)
                title.setTextSize(LIST_SIZE_TITLE);
        }

        TextView subtitle = row.findViewById(R.id.row_subtitle);
        if(subtitle != null)
        {
            // The two-character sequence backslash-n in the data becomes the system line separator
            // before HTML parsing. A null or empty subtitle hides the view instead.
            if(data.getSubtitle() != null && !data.getSubtitle().isEmpty())
            {
                // gestion entrée ligne
                subtitle.setText(Html.fromHtml(data.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if(LIST_FONT_SUBTITLE != null)
                    subtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if(LIST_COLOR_SUBTITLE != null)
                    subtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if(LIST_SIZE_SUBTITLE != 0)
                    subtitle.setTextSize(LIST_SIZE_SUBTITLE);
            }
            else
            {
                subtitle.setVisibility(View.GONE);
            }
        }

        ImageView vIcon = row.findViewById(R.id.row_icon);
        // When LIST_FILE_ICON is set, as it is by default, the row layout must contain row_icon.
        if(LIST_FILE_ICON != null)
        {
            // Example with "icon_cellule.png": if icon_cellule_selected.png exists, it is used for
            // the pressed state and the plain icon for the rest; otherwise only the plain icon is
            // set.
            if(assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null ) {
                vIcon.setImageDrawable(assetManager.getStateListDrawable()
                        .pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                        .inverse(LIST_FILE_ICON));
            }
            else {
                vIcon.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
            }
        }

        // Setting separator
        setSeparator(row);

        ImageView vTagImage = row.findViewById(R.id.row_tag_image);
        // TAGS must hold a String[]. Only its first entry picks the asset, so {"new", "free"}
        // gives cover_image_tag_new.png.
        String[] tags = (String[]) data.get("TAGS");
        if( tags != null && tags.length >= 1 &&  vTagImage != null) {
            SMADrawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
            // Set as the view's background, not as its image source.
            vTagImage.setBackground(tag);
        }
    }

    /**
     * Binder pour le style No Image
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindNoImage(View row, SMADataView data)
    {
        // Same background, title, subtitle, icon, separator and tag steps as bindDefault, without
        // the image and its card sizing.
        LinearLayout container = row.findViewById(R.id.row_container);
        if(container != null) {
            setBackground(data.get("tourIdx"), data.get("idx"), container);
        }

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            if(data.getTitle() != null)
                title.setText(Html.fromHtml(data.getTitle()));
            if(LIST_FONT_TITLE != null)
                title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if(LIST_COLOR_TITLE != null)
                title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            if(LIST_SIZE_TITLE != 0)
                title.setTextSize(LIST_SIZE_TITLE);
        }

        TextView subtitle = row.findViewById(R.id.row_subtitle);
        if(subtitle != null)
        {
            if(data.getSubtitle() != null && !data.getSubtitle().isEmpty())
            {
                // gestion entrée ligne
                subtitle.setText(Html.fromHtml(data.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if(LIST_FONT_SUBTITLE != null)
                    subtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if(LIST_COLOR_SUBTITLE != null)
                    subtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if(LIST_SIZE_SUBTITLE != 0)
                    subtitle.setTextSize(LIST_SIZE_SUBTITLE);
            }
            else
            {
                subtitle.setVisibility(View.GONE);
            }
        }

        ImageView vIcon = row.findViewById(R.id.row_icon);
        if(LIST_FILE_ICON != null)
        {
            if(assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null ) {
                vIcon.setImageDrawable(assetManager.getStateListDrawable()
                        .pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                        .inverse(LIST_FILE_ICON));
            }
            else {
                vIcon.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
            }
        }
        // Setting separator
        setSeparator(row);

        ImageView vTagImage = row.findViewById(R.id.row_tag_image);
        String[] tags = (String[])data.get("TAGS");
        // Rows whose layout has no row_tag_image skip the tag.
        if(tags != null && tags.length >= 1 && vTagImage != null) {
            SMADrawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
            vTagImage.setBackground(tag);
        }
    }

    /**
     * Binder pour le style Card
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindCard(View row, final SMADataView data, int size)
    {
        LinearLayout container = row.findViewById(R.id.row_container);
        if(container != null) {
            setBackground(data.get("tourIdx"), data.get("idx"), container);
        }

        CardView cardView = row.findViewById(R.id.card);
        // Only the row whose position equals size - 1 gets the extra margin; size is the count
        // captured when the list was first filled.
        if(cardView != null && data.getInt("position") == (size - 1)) {
            // New params replace those from the layout: full width, wrapped height and 10dp on all
            // four sides. Any RelativeLayout rules from the XML are dropped.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            int margin = Utils.dpToPx(requireActivity(), 10f);
            params.setMargins(margin, margin, margin, margin) ;
            cardView.setLayoutParams(params);
        }

        ImageView vImage = row.findViewById(R.id.row_image);
        if(data.getImage() != null && !data.getImage().equals(""))
        {
            vImage.setVisibility(View.VISIBLE);
            setImageScaleType(vImage);
            if(data.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(data.getImage())
                        .into(vImage);
            }
            else {
                SMADrawable dr = assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 1, assetManager));
                Glide.with(requireActivity())
                        .load(dr)
                        .into(vImage);
                // For square format (CARD_CELL_IMAGE_FORMAT 1) the height is set to the measured
                // width on each draw. This listener is only added for local images, not for http
                // ones. It replaces the one that the previous bind of this image added.
                if(vImage.getTag(R.id.row_image) != null) listView.getViewTreeObserver().removeOnDrawListener((ViewTreeObserver.OnDrawListener) vImage.getTag(R.id.row_image));
                vImage.setTag(R.id.row_image, new ViewTreeObserver.OnDrawListener()
                {
                    @Override
                    public void onDraw()
                    {
                        // Square image format
                        if(data.get("CARD_CELL_IMAGE_FORMAT") != null && (int) data.get("CARD_CELL_IMAGE_FORMAT") == 1)
                        {
                            // The params are changed in place without setLayoutParams, so the new
                            // size applies on the next layout pass. Example: a measured width of
                            // 300 px sets both sides to 300.
                            vImage.getLayoutParams().height = vImage.getWidth();
                            vImage.getLayoutParams().width = vImage.getWidth();
                        }
                    }
                });
                // Attached to the list's tree observer, so it runs on every draw of the list until
                // a later bind of this image removes it.
                listView.getViewTreeObserver().addOnDrawListener((ViewTreeObserver.OnDrawListener) vImage.getTag(R.id.row_image));
            }
        }
        else {
            vImage.setVisibility(View.GONE);
        }

        // Runs even when the image is hidden. The row layout must give the image
        // MarginLayoutParams for the cast.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)vImage.getLayoutParams();
        // 0 keeps the layout's own image margins, which is the case for card type 2 when
        // initDesign sets IMAGE_MARGIN to 0.
        if(IMAGE_MARGIN != 0) {
            int margin = Utils.dpToPx(requireActivity(), IMAGE_MARGIN);
            params.setMargins(margin, margin, margin, margin);
        }
        vImage.setLayoutParams(params);

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            if(data.getTitle() != null)
                title.setText(Html.fromHtml(data.getTitle()));
            if(LIST_FONT_TITLE != null)
                title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if(LIST_COLOR_TITLE != null)
                title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            if(LIST_SIZE_TITLE != 0)
                title.setTextSize(LIST_SIZE_TITLE);
        }

        TextView subtitle = row.findViewById(R.id.row_subtitle);
        if(subtitle != null)
        {
            if(data.getSubtitle() != null && !data.getSubtitle().isEmpty())
            {
                // gestion entrée ligne
                subtitle.setText(Html.fromHtml(data.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if(LIST_FONT_SUBTITLE != null)
                    subtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if(LIST_COLOR_SUBTITLE != null)
                    subtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if(LIST_SIZE_SUBTITLE != 0)
                    subtitle.setTextSize(LIST_SIZE_SUBTITLE);
            }
            else
            {
                subtitle.setVisibility(View.GONE);
            }
        }

        ImageView vIcon = row.findViewById(R.id.row_icon);
        if(LIST_FILE_ICON != null) {
            if(assetManager.getInputStream(LIST_FILE_ICON.split("\\.")[0] + "_selected.png") != null ) {
                vIcon.setImageDrawable(assetManager.getStateListDrawable()
                        .pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")
                        .inverse(LIST_FILE_ICON));
            }
            else {
                vIcon.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
            }
        }

        ImageView vTagImage = row.findViewById(R.id.row_tag_image);
        String[] tags = (String[])data.get("TAGS");
        if(tags != null && tags.length >= 1 && vTagImage != null)
        {
            SMADrawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
            vTagImage.setBackground(tag);
        }
    }

    /**
     * Binder pour le style Menu
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindMenu(View row, SMADataView data)
    {
        LinearLayout container = row.findViewById(R.id.row_container);
        if(container != null) {
            setBackground(data.get("tourIdx"), data.get("idx"), container);
        }

        // Menu layouts may lack an image view, so it is checked before use.
        ImageView vImage = row.findViewById(R.id.row_image);
        if(vImage != null)
        {
            if(data.getImage() != null && !data.getImage().equals(""))
            {
                vImage.setVisibility(View.VISIBLE);
                setImageScaleType(vImage);
                // Loaded directly from assets by the name as given, with no Glide and no http
                // loading.
                vImage.setImageDrawable(assetManager.getDrawable(data.getImage()));
            }
            else
            {
                vImage.setVisibility(View.GONE);
            }
        }

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            // Only font and color are applied; menu titles keep the layout's text size.
            if(data.getTitle() != null)
                title.setText(Html.fromHtml(data.getTitle()));
            if(LIST_FONT_TITLE != null)
                title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if(LIST_COLOR_TITLE != null)
                title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }

        ImageView vIcon = row.findViewById(R.id.row_icon);
        if(vIcon != null)
        {
            // The icon comes from the row data, not from LIST_FILE_ICON; a null or empty icon
            // hides the view.
            if(data.getIcon() != null && !data.getIcon().equals(""))
            {
                vIcon.setVisibility(View.VISIBLE);
                vIcon.setImageDrawable(assetManager.getDrawable(data.getIcon()));
            }
            else
            {
                vIcon.setVisibility(View.GONE);
            }
        }

        // Setting separator
        setSeparator(row);

        // Cover image
        ImageView vTagImage = row.findViewById(R.id.row_tag_image);
        if(vTagImage != null)
        {
            String[] tags = (String[])data.get("TAGS");
            if(tags != null && tags.length >= 1)
            {
                SMADrawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
                vTagImage.setBackground(tag);
            }
        }
    }

    /**
     * Binder pour le style Lexique
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindLexique(View row, SMADataView data)
    {
        LinearLayout container = row.findViewById(R.id.row_container);
        // A flat glossary card color with no pressed state, unlike setBackground used by the other
        // row binders.
        if(container != null) container.setBackground(assetManager.getColorDrawable(LIST_GLOSSARY_COLOR_CARD));

        ImageView vImage = row.findViewById(R.id.row_image);
        if(data.getImage() != null && !data.getImage().equals(""))
        {
            vImage.setVisibility(View.VISIBLE);
            setImageScaleType(vImage);
            if(data.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(data.getImage())
                        .into(vImage);
            }
            else {
                // Variant 0 is passed to getImageNameToLoad here.
                SMADrawable dr = assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 0, assetManager)) ;
                Glide.with(requireActivity())
                        .load(dr)
                        .into(vImage);
            }
        }
        else {
            vImage.setVisibility(View.GONE);
        }

        TextView title = row.findViewById(R.id.row_title);
        if(title != null)
        {
            if(data.getTitle() != null)
                title.setText(Html.fromHtml(data.getTitle()));
            // The lexique title keeps the layout's text size; only the subtitle size is applied
            // below.
            if(LIST_FONT_TITLE != null)
                title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if(LIST_COLOR_TITLE != null)
                title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }

        TextView subtitle = row.findViewById(R.id.row_subtitle);
        if(subtitle != null)
        {
            if(data.getSubtitle() != null && !data.getSubtitle().isEmpty())
            {
                // gestion entrée ligne
                subtitle.setText(Html.fromHtml(data.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

                if(LIST_FONT_SUBTITLE != null)
                    subtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if(LIST_COLOR_SUBTITLE != null)
                    subtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if(LIST_SIZE_SUBTITLE != 0)
                    subtitle.setTextSize(LIST_SIZE_SUBTITLE);
            }
            else
            {
                subtitle.setVisibility(View.GONE);
            }
        }

        // Setting separator
        setSeparator(row);

        // Cover image
        ImageView vTagImage = row.findViewById(R.id.row_tag_image);
        String[] tags = (String[])data.get("TAGS");
        if(tags != null && tags.length >= 1 && vTagImage != null)
        {
            SMADrawable tag = assetManager.getDrawable("cover_image_tag_" + tags[0] + ".png");
            vTagImage.setBackground(tag);
        }
    }


    /**
     * Binder pour le style Default Grid
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindDefaultGrid(View row, SMADataView data)
    {
        ImageView vImage = row.findViewById(R.id.row_image);
        CardView mCardView = row.findViewById(R.id.image_card);
        // The grid layout must contain both the image and its card, since neither is null-checked.
        if(data.getImage() != null && !data.getImage().equals(""))
        {
            vImage.setVisibility(View.VISIBLE);
            setImageScaleType(vImage);
            // Radius and padding use IMAGE_CORNER_RADIUS and IMAGE_MARGIN as raw pixels, without
            // dpToPx.
            mCardView.setRadius(IMAGE_CORNER_RADIUS);

            LinearLayout gridLayout = row.findViewById(R.id.grid_layout);
            // The cell padding is set only when the cell has an image.
            gridLayout.setPadding(IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN);
            if(data.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(data.getImage())
                        .into(vImage);
            }
            else {
                SMADrawable dr = assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 2, assetManager));
                Glide.with(requireActivity())
                        .load(dr)
                        .into(vImage);
            }
        }
        else {
            vImage.setVisibility(View.GONE);
        }
    }

    /**
     * Binder pour le style Pinterest List
     *
     * View row : Vue de la cellule
     * SMADataView data : Donnée associée
     */
    private void bindPinterestList(View row, SMADataView data)
    {
        // In this layout row_container is a CardView, not the LinearLayout the other binders
        // expect.
        CardView container = row.findViewById(R.id.row_container);
        container.setCardBackgroundColor(Color.parseColor(PINTEREST_CARD_BACKGROUND));

        ImageView vImage = row.findViewById(R.id.row_image);
        if(data.getImage() != null && !data.getImage().equals(""))
        {
            if(data.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(data.getImage())
                        .into(vImage);
            }
            else {
                SMADrawable dr = assetManager.getDrawable(Utils.getImageNameToLoad(data.getImage(), 2, assetManager));
                Glide.with(requireActivity())
                        .load(dr)
                        .into(vImage);
            }
        }
        else {
            vImage.setVisibility(View.GONE);
        }

        TextView title = row.findViewById(R.id.row_title);
        if(data.getTitle() != null && !data.getTitle().equals(""))
        {
            title.setText(Html.fromHtml(data.getTitle()));
        }
        else {
            title.setVisibility(View.GONE);
        }
        // Font, color and size apply whether or not the title is shown.
        if(LIST_FONT_TITLE != null) {
            title.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
        }
        if(LIST_COLOR_TITLE != null) {
            title.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }
        if(LIST_SIZE_TITLE != 0) {
            title.setTextSize(LIST_SIZE_TITLE);
        }

        TextView subtitle = row.findViewById(R.id.row_subtitle);
        if(data.getSubtitle() != null && !data.getSubtitle().isEmpty())
        {
            // gestion entrée ligne
            subtitle.setText(Html.fromHtml(data.getSubtitle().replace("\\n", System.getProperty("line.separator"))));

        }
        else {
            subtitle.setVisibility(View.GONE);
        }
        // As with the title, subtitle styling is applied even when the view is hidden.
        if(LIST_FONT_SUBTITLE != null) {
            subtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
        }
        if(LIST_COLOR_SUBTITLE != null) {
            subtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
        }
        if(LIST_SIZE_SUBTITLE != 0) {
            subtitle.setTextSize(LIST_SIZE_SUBTITLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape makes the activity request portrait, so the screen rotates back.
        // This callback runs only when the activity handles orientation changes itself instead of
        // being recreated.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called by bindDefault, bindNoImage, bindMenu and bindLexique; header, card, grid and
     * pinterest rows keep their separator as laid out.
     */
    private void setSeparator(View row) {
        View vSeparator = row.findViewById(R.id.row_separator);
        if(vSeparator != null)
        {
            // Style 1 indents the separator at its start by the image margin and applies its color
            // and height. Any other style makes it INVISIBLE, so it still takes its space in the
            // layout.
            if (SEPARATOR_STYLE == 1)
            {
                ViewGroup.LayoutParams params = vSeparator.getLayoutParams();
                // Only these three parent types get the start indent; any other LayoutParams keeps
                // its margins.
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                } else if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                } else  if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                }

                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty()) {
                    vSeparator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                }
                if (LIST_SEPARATOR_HEIGHT != -1)
                {
                    ViewGroup.LayoutParams p = vSeparator.getLayoutParams();
                    // The height is used as raw pixels, unlike the -1 default, which bindDefault
                    // converts from 0.5dp.
                    p.height = LIST_SEPARATOR_HEIGHT;
                    vSeparator.setLayoutParams(p);
                }
            }
            else
            {
                vSeparator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Used by every binder that shows an image except bindPinterestList, which keeps the layout's
     * scale type.
     */
    private void setImageScaleType(ImageView imageView) {
        // 1 gives FIT_CENTER and 2 gives FIT_START; 0 or any other value, such as 5, gives
        // CENTER_CROP.
        switch (IMAGE_SCALE_TYPE)
        {
            case 1:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 2:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            default:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
    }
}
