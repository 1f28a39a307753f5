/*
 * Event carrying replacement titles, a selected position and a target index. SwitchTitleView
 * matches getEventIdx against each DataTitle idx and reads only the titles.
 */
package fr.solrivo.smartguide.widgetcontroller.text.eventbus;

import java.util.List;

public class SetSpinnerTitleEvent {

    private List<String> titles = null;
    private int selectedTitle;
    private int eventIdx;

    public SetSpinnerTitleEvent(List<String> titles, int selectedTitle, int eventIdx) {
        this.titles = titles;
        this.selectedTitle = selectedTitle;
        this.eventIdx = eventIdx;
    }

    public List<String> getTitles() { return titles; }

    public int getSelectedTitle() { return selectedTitle; }

    public int getEventIdx() { return  eventIdx; }

}
