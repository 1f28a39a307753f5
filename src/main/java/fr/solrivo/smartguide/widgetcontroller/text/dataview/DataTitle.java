/*
 * Holds one title and the index that events use to find it; the title is a String or a List of
 * strings.
 */
package fr.solrivo.smartguide.widgetcontroller.text.dataview;

import java.util.List;

public class DataTitle {

    public Object title;
    public int idx;
    public int spinnerTitleIdx = 0;

    public DataTitle(Object title, int idx, int spinnerTitleIdx) {
        this.title = title;
        this.idx = idx;
        this.spinnerTitleIdx = spinnerTitleIdx;
    }

    /**
     * Reports only the title's kind: LISTE for a List, TITLE for a String, X otherwise.
     */
    public String toString(){
        String titleString = "title : ";
        if (title instanceof List)
            titleString += "LISTE";
        else
            if (title instanceof String)
                titleString += "TITLE";
        else
                titleString += "X";
        return titleString + " - idx : " + idx + " - spinnerTitleIdx : " + spinnerTitleIdx;
    }
}
