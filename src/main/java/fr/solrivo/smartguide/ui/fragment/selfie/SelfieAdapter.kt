/*
 * Shows a row of filter thumbnails for the selfie screen and passes the tapped filter's id to the
 * owning SelfieFragment through setFilter. The drawable list and the id list are read at the same
 * position, so a thumbnail and its id must share an index. The fragment reference is cleared when
 * the adapter is detached from its RecyclerView.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import fr.solrivo.smartguide.R

/**
 * dataset and datasetId are parallel lists. The item count comes from dataset alone, so datasetId
 * must hold at least as many entries.
 */
class SelfieAdapter(private val dataset: ArrayList<Drawable>, private val datasetId: ArrayList<Int>, private var fragment: SelfieFragment?) : RecyclerView.Adapter<SelfieAdapter.ViewHolder>() {

    class ViewHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.selfie_filters_item, parent, false) as LinearLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = holder.layout.findViewById(R.id.selfie_filters_item_image) as ImageView
        image.setImageDrawable(dataset[position])
        image.setOnClickListener {
            // The position is captured when the row is bound, so the id sent is the one at that
            // index when binding happened.
            fragment!!.setFilter(datasetId[position])
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Dropping the reference means the adapter no longer keeps the fragment reachable after it
        // leaves the RecyclerView.
        fragment = null
    }

    override fun getItemCount() = dataset.size
}
