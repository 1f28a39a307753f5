/*
 * Shows SMADataView rows in a RecyclerView, either as a vertical list or as a grid. initData must
 * run first because it sets the layout manager and creates the adapter; before that, reloadData
 * and notifyDataStateChanged only change the data. Each row's resourceViewIdx is used as its
 * adapter view type, so rows with the same layout reuse each other's views and every new view is
 * inflated from that layout. Binding can first resize the row so the rows share the list's height,
 * then passes the row view and its data to the listener.
 */
package fr.solrivo.smartguide.ui.components.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * SMAListView : list of rows, each inflated from the layout of its SMADataView and bound through
 * an SMAListListener. More than one column makes it a grid.
 */
public class SMAListView extends RecyclerView {

    protected List<SMADataView> dataViews = new ArrayList<>();
    protected SMAListListener listener;
    protected boolean fitInView = false;
    protected RowAdapter adapter;

    public SMAListView(Context context) {
        super(context);
    }

    public SMAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMAListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initData(int nbColumns, List<SMADataView> data, SMAListListener listener) {
        initData(nbColumns, data, listener, false);
    }

    /**
     * @param fitInView the rows share the visible height of the list
     */
    public void initData(int nbColumns, List<SMADataView> data, SMAListListener listener, boolean fitInView) {
        // Copies the list, so later changes to the caller's list don't reach the rows until
        // reloadData.
        this.dataViews = new ArrayList<>(data);
        this.listener = listener;
        this.fitInView = fitInView;
        // One column or fewer, including 0, gives a vertical list.
        if (nbColumns > 1) setLayoutManager(new GridLayoutManager(getContext(), nbColumns));
        else setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RowAdapter();
        setAdapter(adapter);
    }

    /**
     * Replaces the rows and refreshes the list.
     */
    public void reloadData(List<SMADataView> data) {
        dataViews = new ArrayList<>(data);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Inserts a row without refreshing; notifyDataStateChanged refreshes after the inserts.
     */
    public void insertData(SMADataView data, int index) {
        // Before initData, the row is still added but nothing can be refreshed; the index must be
        // between 0 and the current size.
        dataViews.add(index, data);
    }

    public void notifyDataStateChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public int getDataViewsSize() {
        return dataViews.size();
    }

    protected class RowAdapter extends RecyclerView.Adapter<RowHolder> {

        @Override
        public int getItemViewType(int position) {
            return dataViews.get(position).resourceViewIdx;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, so each row is
            // inflated from its own layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // getHeight is the list's own height, which is 0 before layout, so rows bound then
            // keep their layout height.
            if (fitInView && getItemCount() > 0 && getHeight() > 0) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                // Uses integer division: for example, 1000 px over 3 rows gives 333 px per row and
                // leaves 1 px unused.
                params.height = getHeight() / getItemCount();
                holder.itemView.setLayoutParams(params);
            }
            if (listener != null) listener.onBindViewHolder(holder.itemView, dataViews.get(position));
        }

        @Override
        public int getItemCount() {
            return dataViews.size();
        }
    }

    protected static class RowHolder extends RecyclerView.ViewHolder {
        public RowHolder(View itemView) {
            super(itemView);
        }
    }
}
