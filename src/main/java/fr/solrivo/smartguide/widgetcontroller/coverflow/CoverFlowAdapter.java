/*
 * Feeds an adapter-backed widget one ImageView per name in the list, each showing the drawable the
 * asset manager returns for that name. Count, item and id all follow list positions, so the list
 * sets both the number and the order of the images.
 */
package fr.solrivo.smartguide.widgetcontroller.coverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

/**
 * CoverFlowAdapter : one image per item of a cover flow, loaded from the assets by name.
 */
public class CoverFlowAdapter extends BaseAdapter {

    protected Context context;
    protected SMAAssetManager assetManager;
    protected List<String> imageNames;

    public CoverFlowAdapter(Context context, SMAAssetManager assetManager, List<String> imageNames) {
        this.context = context;
        this.assetManager = assetManager;
        this.imageNames = imageNames;
    }

    @Override
    public int getCount() {
        return imageNames.size();
    }

    @Override
    public Object getItem(int position) {
        return imageNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; null or any other view gets a
        // new one. Scale type and drawable are set on every call, so a reused view never keeps the
        // previous image.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(assetManager.getDrawable(imageNames.get(position)));
        return imageView;
    }
}
