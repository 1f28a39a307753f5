/*
 * Abstract list fragment that adds a search bar and an optional filter bar on top of the inherited
 * list. Subclasses only supply getDataView(query) and onItemClick. Every change or submit of the
 * query rebuilds the list from getDataView(query). While resumed, the fragment listens for tour
 * changes so it can reload the list and refresh the filter bar. The filter bar shows how many
 * items match the active tags, or is hidden when there are none. initDesign colors and fonts the
 * search bar's inner views from optional entries of the view controller description.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.TourChangedListener;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Abstract search fragment with a list of items
 */
public abstract class ListSearchFragment extends ListFragment implements TourChangedListener{

    /** The search view */
    protected SearchView searchView;

    /**
     * The returned layout must contain the searchView, filter_bar and filter_result_text ids.
     * initContentViews looks these up, and the filter ids are used without a null check.
     */
    @Override
    protected int getLayout() {
        return R.layout.fragment_list_search;
    }

    /**
     * Pairs with onResume, so tour changes are only delivered while the fragment is visible.
     * Passing false to setQuery resets the text without triggering a submit.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Stop listening to tour changes and reset the search
        AppContent.getInstance().removeTourChangedListener(this);
        if(searchView != null){
            searchView.setQuery("",false);
            searchView.clearFocus();
        }
    }

    /**
     * Registration happens on every resume because onPause removes the listener. A tour change
     * that happens while paused is therefore never delivered.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppContent.getInstance().addTourChangedListener(this);
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();
        Bundle args = getArguments();
        if (args != null) {
            // The view controller comes from the fragment arguments under the key
            // extra_view_controller. When there are no arguments, the inherited value is kept.
            viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }

        searchView = view.findViewById(R.id.searchView);
        if (searchView != null){
            searchView.setIconifiedByDefault(true);
            // Submit and text change both rebuild the list from getDataView with the current text,
            // so filtering is live while typing. Returning false leaves the default handling to
            // SearchView.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    listView.reloadData(getDataView(query));
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    listView.reloadData(getDataView(newText));
                    return false;
                }
            });

            // Tapping anywhere on the search view expands it, not only tapping its icon.
            searchView.setOnClickListener(view -> searchView.onActionViewExpanded());
        }

        //Filters
        if(AppContent.getInstance() != null && !AppContent.getInstance().getActiveTags().isEmpty()) {
            // The count comes from getDataView() with an empty query, so it reflects the tag
            // filter alone. For example, with 3 items it picks the plural form for 3 and also
            // inserts 3 into the text.
            int number = getDataView().size();
            ((TextView)view.findViewById(R.id.filter_result_text)).setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT,number,number));
        } else {
            // With no active tags the bar is removed from layout entirely. onTourChangedListener
            // can make it visible again.
            view.findViewById(R.id.filter_bar).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initDesign(String className) {
        super.initDesign(className);

        Bundle args = getArguments();
        if (args != null) {
            viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }
        // In this class searchView is assigned only in initContentViews, so styling is applied
        // only once that has run.
        if (searchView != null){
            // These inner views have no public R ids, so they are resolved by name at runtime
            // through the framework package.
            EditText editBox = searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
            LinearLayout searchBack = searchView.findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
            ImageView closeButton = searchView.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
            ImageView searchButton = searchView.findViewById(getResources().getIdentifier("android:id/search_button", null, null));

            // Each style entry is optional. When present, it must be a string that
            // Color.parseColor accepts, such as "#RRGGBB"; any other value makes parseColor throw
            // IllegalArgumentException.
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_background)) != null){
                searchView.setBackgroundColor(Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_background))));
            }
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_textcolor)) != null){
                editBox.setTextColor(Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_textcolor))));
            }
            if (viewController.getDescription(resourceString(R.string.lexique_font_search_bar)) != null){
                Typeface font = assetManager.getTypeFace((String)viewController.getDescription(resourceString(R.string.lexique_font_search_bar)));
                editBox.setTypeface(font);
            }
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_underline)) != null){
                // The underline is the search plate's background drawable. SRC_ATOP recolors it
                // while keeping its shape.
                searchBack.getBackground().setColorFilter(Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_underline))), PorterDuff.Mode.SRC_ATOP);
            }
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_search_button)) != null){
                // MULTIPLY tints the icon's existing pixels, so transparent areas stay
                // transparent.
                searchButton.setColorFilter(Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_search_button))), PorterDuff.Mode.MULTIPLY);
            }
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_close_button)) != null){
                closeButton.setColorFilter(Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_close_button))), PorterDuff.Mode.MULTIPLY);
            }
            //Set cursor color
            if (viewController.getDescription(resourceString(R.string.lexique_color_search_bar_cursor)) != null){
                // The cursor color has no public setter here, so it is applied by reflection on
                // TextView's private fields below.
                int color = Color.parseColor((String)viewController.getDescription(resourceString(R.string.lexique_color_search_bar_cursor)));
                //Get the cursor resource id
                try {
                    // The cursor's drawable resource id is read from TextView's private field.
                    Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                    field.setAccessible(true);
                    int drawableResId = field.getInt(editBox);

                    //Get the editor
                    field = TextView.class.getDeclaredField("mEditor");
                    field.setAccessible(true);
                    // The editor object holds the drawables that are actually used to draw the
                    // cursor.
                    Object editor = field.get(editBox);

                    //Get the drawable and set a color filter
                    Drawable[] drawables = new Drawable[2];
                    // The array gets two separate drawables, both from the same resource and both
                    // tinted with SRC_IN. This way every slot draws in the chosen color.
                    drawables[0] = editBox.getContext().getResources().getDrawable(drawableResId);
                    drawables[1] = editBox.getContext().getResources().getDrawable(drawableResId);
                    drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    field = editor.getClass().getDeclaredField("mCursorDrawable");
                    field.setAccessible(true);
                    field.set(editor, drawables);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reload the list data and update the filter bar when the tour changes
     */
    @Override
    public void onTourChangedListener(){
        //Refresh list
        listView.reloadData(getDataView());
        //Filters
        if(AppContent.getInstance() != null && !AppContent.getInstance().getActiveTags().isEmpty()) {
            // Unlike initContentViews, this branch also sets the bar back to VISIBLE, because an
            // earlier call may have hidden it.
            int number = getDataView().size();
            ((TextView)view.findViewById(R.id.filter_result_text)).setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT,number,number));
            view.findViewById(R.id.filter_bar).setVisibility(View.VISIBLE);
        } else {
            // The bar is hidden whenever no tags are active, including when an earlier call showed
            // it.
            view.findViewById(R.id.filter_bar).setVisibility(View.GONE);
        }
    }
    /**
     * Returns a data view
     * @return A content view to use
     */
    @Override
    public List<SMADataView> getDataView(){
        // Delegates with an empty query. This is the same text the search bar holds after onPause
        // resets it.
        return getDataView("");
    }

    /**
     * Return the data view of the list
     * @param query  query string from the search bar
     * @return the data view
     */
    public abstract List<SMADataView> getDataView(String query);

    /**
     * What to do when an item is clicked in the list
     * @param data The data view of the clicked item.
     */
    @Override
    public abstract void onItemClick(SMADataView data);
}
