package fr.solrivo.smartguide.widgetcontroller.text.eventbus;

public class SpinnerItemSelectedEvent {

    private int currentItem;
    private int totalItem;
    private int idx;

    /**
     * Argument order is idx, then current item, then total count.
     */
    public SpinnerItemSelectedEvent(int i, int item, int size) {
        idx = i;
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
