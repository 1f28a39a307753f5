package fr.solrivo.smartguide.utils.assets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

/**
 * Bitmap drawable read from the assets by SMAAssetManager.getDrawable. Its setters return the
 * drawable itself so that they can be chained.
 */
public class SMADrawable extends BitmapDrawable {

    /**
     * Screen densities (dpi) of the density buckets 1 to 5: mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi.
     */
    private static final int[] DENSITIES = {
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XXXHIGH};

    private int density = 0;
    private final int screenDensity;

    public SMADrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        screenDensity = resources.getDisplayMetrics().densityDpi;
    }

    /**
     * Declares the screen density bucket (1 = mdpi ... 5 = xxxhdpi) the image was drawn for, so
     * that it is scaled to the current screen. A higher bucket shows the same image smaller.
     */
    public SMADrawable density(int bucket) {
        // Clamps the bucket to 1..5 before indexing, so 0 or a negative value gives mdpi, 9 gives
        // xxxhdpi, and no value throws.
        int idx = Math.max(1, Math.min(bucket, DENSITIES.length)) - 1;
        density = DENSITIES[idx];
        if (getBitmap() != null) {
            // The bitmap density is what getScaledWidth compares with the screen density. For
            // example, a 300 px wide image tagged xhdpi (320) is 300 * 160 / 320 = 150 px wide on
            // an mdpi (160) screen.
            getBitmap().setDensity(density);
        }
        // The intrinsic size depends on the density, so the drawable is redrawn.
        invalidateSelf();
        return this;
    }

    /**
     * Tints the image with the colour ("#rrggbb" or "#aarrggbb"). A null or empty colour keeps it
     * unchanged.
     */
    public SMADrawable filter(String color) {
        if (color != null && !color.isEmpty()) {
            setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        }
        return this;
    }

    /**
     * Alpha from 0 (transparent) to 255 (opaque).
     */
    public SMADrawable alpha(int alpha) {
        setAlpha(alpha);
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        // density stays 0 until density() is called, and until then BitmapDrawable's own size is
        // kept.
        if (density != 0 && getBitmap() != null) {
            return getBitmap().getScaledWidth(screenDensity);
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        if (density != 0 && getBitmap() != null) {
            return getBitmap().getScaledHeight(screenDensity);
        }
        return super.getIntrinsicHeight();
    }
}
