package fr.solrivo.smartguide.ui.components.list;

import android.view.View;

/**
 * Binds a row of an SMAListView: called with the row view and the SMADataView it shows.
 */
public interface SMAListListener {
    /**
     * Called on every bind, including rebinds of recycled row views, so every field of the view
     * must be set each time.
     */
    void onBindViewHolder(View view, SMADataView data);
}
