/*
 * Event reporting a selection: a source index, the selected item's position and the total item
 * count, all fixed at construction.
 */
package fr.solrivo.smartguide.widgetcontroller.text.eventbus;

public class SpinnerItemSelectedEvent {

    private int currentItem;
    private int totalItem;
    private int idx;

    /**
     * Arguments come in the order index, item, size.
     */
    public SpinnerItemSelectedEvent(int idx, int item, int size) {
        this.idx = idx;
        currentItem = item;
        totalItem = size;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getTotalItem() {
        return totalItem;
    }

    public int getIdx() { return idx; }
}
