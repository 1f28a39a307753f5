/*
 * Shows one title from a list of DataTitle entries as a single centred TextView child, and swaps
 * it when a matching SetSpinnerTitleEvent arrives on the default EventBus. A caller first supplies
 * an asset manager and titles through an initData overload. Attaching to a window registers for
 * events and shows the entry at TITLE_SWITCH_FIRST_TITLE_SELECTED, and detaching unregisters.
 * Every display rebuilds the child through setTextView, which styles it from the public colour,
 * font and size fields, so those fields must be set before a title is drawn.
 */
package fr.solrivo.smartguide.widgetcontroller.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle;
import fr.solrivo.smartguide.widgetcontroller.text.eventbus.SetSpinnerTitleEvent;

import java.util.ArrayList;
import java.util.List;

/*
* SwitchTitleView : It displays a title taken from a list of titles; titles can be replaced through SetSpinnerTitleEvent
*/
public class SwitchTitleView extends FrameLayout  {

    private String TAG = "TitleView";
    public SMAAssetManager assetManager;
    protected Context context;
    public int eventIdx = 0;
    protected EventBus bus = EventBus.getDefault();
    public int currentPosition;
    public int TITLE_SWITCH_FIRST_TITLE_SELECTED = 0;
    public String TITLE_SWITCH_TEXT_COLOR = "#000000";
    public String DROP_DOWN_TITLE_COLOR = "#000000";
    public String BACKGROUND_DROPDOWN_COLOR = "#FFFFFF";
    public String TITLE_SWITCH_TEXT_FONT = "";
    public String DROP_DOWN_COLOR_DIVIDER = "#555555";
    public String DROP_DOWN_COLOR_VALIDATE = "#000000";
    public String COLOR_SPINNER_ON_OFF = "#000000";
    protected List<DataTitle> titleList;
    public double TITLE_FONT_SIZE = 16;

    public SwitchTitleView(Context context) {
        super(context);
        this.context = context;
    }

    public SwitchTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SwitchTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public SwitchTitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bus.register(this);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Runs on every attach, so a re-attached view shows the entry at the first-selected index
     * again. If titleList is null or has no entry at that index, the current children stay.
     */
    protected void init() {
        if (titleList != null && titleList.size() > TITLE_SWITCH_FIRST_TITLE_SELECTED)
            setTitle(titleList.get(TITLE_SWITCH_FIRST_TITLE_SELECTED));
    }

    public void initData(SMAAssetManager manager){
        assetManager = manager;
    }

    public void initData(List<DataTitle> dataTab, SMAAssetManager manager) {
        assetManager = manager;
        titleList = dataTab;
    }

    public void initData(String text, SMAAssetManager manager){
        assetManager = manager;
        titleList = new ArrayList<DataTitle>();
    }

    /**
     * Wraps the whole list as one DataTitle with idx 0, so only index-0 events match it, and
     * setTitle will not draw it because its title is a List.
     */
    public void initData(SMAAssetManager manager, List<String> dataTab) {
        assetManager = manager;
        titleList = new ArrayList<DataTitle>();
        titleList.add(new DataTitle(dataTab, 0, 0));
    }

    /**
     * Only String titles are drawn; a List title leaves the current child in place.
     */
    public void setTitle(DataTitle data) {
        if (data.title instanceof String) {
            setTextView((String) data.title);
        }
    }

    /**
     * The colour is parsed only when it differs from the default already applied: "#FF0000" is
     * set, while "#000000" is skipped.
     */
    public void setTitle(String stringToDisplay, Typeface typeface, float textSize, String textColor) {
        TextView textView = setTextView(stringToDisplay);
        if (typeface != null)
            textView.setTypeface(typeface);
        textView.setTextSize(textSize);
        if (textColor != null && !textColor.equals(TITLE_SWITCH_TEXT_COLOR))
            textView.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Removes all children before adding a fresh TextView, so the view holds at most one title.
     * Text is parsed as HTML and capped at two lines, with an ending ellipsis.
     */
    protected TextView setTextView(String string) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView.setText(Html.fromHtml(string));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize((float) TITLE_FONT_SIZE);
        textView.setMaxLines(2);
        textView.setTextColor(Color.parseColor(TITLE_SWITCH_TEXT_COLOR));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The font needs assetManager set through initData, and is used only when the manager
        // returns a typeface for the name.
        if (TITLE_SWITCH_TEXT_FONT != null && !TITLE_SWITCH_TEXT_FONT.equals("") && assetManager.getTypeFace(TITLE_SWITCH_TEXT_FONT) != null)
            textView.setTypeface(assetManager.getTypeFace(TITLE_SWITCH_TEXT_FONT));
        removeAllViewsInLayout();
        addView(textView);
        return textView;
    }

    /**
     * Replaces every entry with a matching idx, not just the first.
     */
    public void replaceDataTitleAtPosition(DataTitle newDataTitle) {
        for (int i = 0; i < titleList.size(); i++) {
            if (newDataTitle.idx == titleList.get(i).idx) {
                titleList.set(i, newDataTitle);
            }
        }
    }

    public void setText(String textToSet) {
        setTextView(textToSet);
    }

    /**
     * Two or more titles are stored as a List, which setTitle leaves undrawn; one title is stored
     * as its String; an empty list changes nothing. Example: with entries of idx 0 and 3, an event
     * of index 3 carrying ["Menu"] replaces the second entry with DataTitle("Menu", 3, 0) and
     * displays "Menu".
     */
    public void onEvent(SetSpinnerTitleEvent event) {
        for (int i = 0; i < titleList.size(); i++) {
            if (event.getEventIdx() == titleList.get(i).idx) {
                List<String> titles = event.getTitles();
                if (titles.size() > 1) {
                    replaceDataTitleAtPosition(new DataTitle(titles, event.getEventIdx(), 0));
                    setTitle(new DataTitle(titles, event.getEventIdx(), 0));
                }
                else if (titles.size() == 1) {
                    replaceDataTitleAtPosition(new DataTitle(titles.get(0), event.getEventIdx(), 0));
                    setTitle(new DataTitle(titles.get(0), event.getEventIdx(), 0));
                }
            }
        }
    }
}
