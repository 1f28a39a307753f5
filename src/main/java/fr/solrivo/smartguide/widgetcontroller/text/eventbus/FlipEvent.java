/*
 * Event carrying an index and a list size, both fixed at construction and read through getters.
 */
package fr.solrivo.smartguide.widgetcontroller.text.eventbus;

public class FlipEvent {

    private int eventIdx;
    private int listSize;

    public FlipEvent(int idx, int size) {
        eventIdx = idx;
        listSize = size;
    }

    public int getIdx() { return eventIdx; }

    public int getListSize() { return  listSize; }
}
