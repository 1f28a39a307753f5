package fr.solrivo.smartguide.utils.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;

import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the content files (JSON, images, fonts, HTML, audio, video) of a session from its default
 * storage:
 * 1 = the bundled assets of the APK (the default),
 * 2 = the external public storage,
 * 3 = the external private storage of the app, where the downloaded packages are unzipped.
 * A file name is read from the storage plus the extension directory ("museum/", or
 * "packages/<package_unique_id>/" for a package). A name starting with "assets://" is always
 * read from the root of the bundled assets.
 */
public class SMAAssetManager {

    private static String TAG = SMAAssetManager.class.getSimpleName();

    private static final int STORAGE_ASSETS = 1;
    private static final int STORAGE_EXTERNAL_PUBLIC = 2;
    private static final int STORAGE_EXTERNAL_PRIVATE = 3;

    private static final String ASSETS_PREFIX = "assets://";
    private static final String ASSETS_SUFFIX = "file:///android_asset/";

    protected Context context;
    protected int defaultStorageType = STORAGE_ASSETS;
    protected String extensionDirectory = "";

    public SMAAssetManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Storage types other than 1, 2 and 3 are ignored.
     */
    public void setDefaultStorageType(int storageType) {
        // Any other value keeps the current storage type.
        if (storageType == STORAGE_ASSETS || storageType == STORAGE_EXTERNAL_PUBLIC || storageType == STORAGE_EXTERNAL_PRIVATE) {
            this.defaultStorageType = storageType;
        }
    }

    /**
     * Directory, ending with "/", in which the files are read, for example "museum/".
     */
    public void setExtensionDirectory(String extensionDirectory) {
        // Concatenated with no separator, so a non-empty value must end with "/". Null reads from
        // the storage root.
        this.extensionDirectory = extensionDirectory != null ? extensionDirectory : "";
    }

    public String getExtensionDirectory() {
        return extensionDirectory;
    }

    /**
     * URL prefix of the bundled assets.
     */
    public String getAssetsSuffix() {
        return ASSETS_SUFFIX;
    }

    /**
     * Path, ending with "/", of the app's private external storage.
     */
    public String getExternalPrivateStorageSuffix() {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * Path, ending with "/", of the public external storage.
     */
    public String getExternalPublicStorageSuffix() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * URL of the directory the files are read from (storage plus extension directory), used as
     * the base of the HTML pages so that their relative links reach the other files.
     */
    public String getBaseUrl() {
        switch (defaultStorageType) {
            case STORAGE_EXTERNAL_PUBLIC:
                return "file://" + getExternalPublicStorageSuffix() + extensionDirectory;
            case STORAGE_EXTERNAL_PRIVATE:
                return "file://" + getExternalPrivateStorageSuffix() + extensionDirectory;
            default:
                return ASSETS_SUFFIX + extensionDirectory;
        }
    }

    /**
     * The file of a name in the external storage, or null when the name is read from the assets.
     */
    protected File getFile(String name) {
        if (name.startsWith(ASSETS_PREFIX)) {
            return null;
        }
        switch (defaultStorageType) {
            case STORAGE_EXTERNAL_PUBLIC:
                return new File(getExternalPublicStorageSuffix() + extensionDirectory + name);
            case STORAGE_EXTERNAL_PRIVATE:
                return new File(getExternalPrivateStorageSuffix() + extensionDirectory + name);
            // Assets storage gives null, so the caller opens the name from the assets.
            default:
                return null;
        }
    }

    /**
     * The path of a name inside the bundled assets.
     */
    protected String getAssetPath(String name) {
        if (name.startsWith(ASSETS_PREFIX)) {
            return name.substring(ASSETS_PREFIX.length());
        }
        return extensionDirectory + name;
    }

    /**
     * Null when the file does not exist.
     */
    public InputStream getInputStream(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = getFile(name);
        try {
            if (file != null) {
                // A missing file throws FileNotFoundException, which is caught below and gives
                // null. The caller owns the returned stream and must close it.
                return new FileInputStream(file);
            }
            return context.getAssets().open(getAssetPath(name));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The content of a text file, or null when it does not exist.
     */
    public String getString(String name) {
        // getStringFromInputStream closes the stream.
        InputStream inputStream = getInputStream(name);
        if (inputStream == null) {
            return null;
        }
        return Utils.getStringFromInputStream(inputStream);
    }

    /**
     * Descriptor of an audio or video file, null when it does not exist.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = getFile(name);
        try {
            if (file != null) {
                // Covers the whole file from offset 0. The caller closes the descriptor.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
            }
            // openFd only opens assets stored uncompressed in the APK. A compressed one throws,
            // which gives null.
            return context.getAssets().openFd(getAssetPath(name));
        } catch (IOException e) {
            Log.e(TAG, "getAssetFileDescriptor " + name + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * The image, or null when the file does not exist or is not an image.
     */
    public SMADrawable getDrawable(String name) {
        InputStream inputStream = getInputStream(name);
        if (inputStream == null) {
            return null;
        }
        // decodeStream returns null when the data is not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "getDrawable " + name + ": " + e.getMessage());
        }
        if (bitmap == null) {
            return null;
        }
        return new SMADrawable(context.getResources(), bitmap);
    }

    /**
     * A plain colour, "#rrggbb" or "#aarrggbb".
     */
    public Drawable getColorDrawable(String color) {
        return new ColorDrawable(Color.parseColor(color));
    }

    /**
     * The font file, or null when the name is empty or the file does not exist.
     */
    public Typeface getTypeFace(String font) {
        if (font == null || font.isEmpty()) {
            return null;
        }
        File file = getFile(font);
        try {
            if (file != null) {
                // Existence is checked first so that a missing file gives null.
                return file.exists() ? Typeface.createFromFile(file) : null;
            }
            // A missing asset throws a RuntimeException, which is caught and gives null.
            return Typeface.createFromAsset(context.getAssets(), getAssetPath(font));
        } catch (RuntimeException e) {
            Log.e(TAG, "getTypeFace " + font + ": " + e.getMessage());
        }
        return null;
    }

    public SMAAudioPlayer getAudioPlayer(String file, Context context, SMAAudioPlayerListener listener) {
        return new SMAAudioPlayer(this, file, listener);
    }

    /**
     * A new state list drawable, to be built with pressed(), focused()... and ended by inverse().
     */
    public SMAStateListDrawable getStateListDrawable() {
        return new SMAStateListDrawable();
    }

    /**
     * A new colour state list builder, ended by inverse() which returns the ColorStateList.
     */
    public SMAStateListColor getStateListColor() {
        return new SMAStateListColor();
    }

    /**
     * A new progress bar drawable builder, ended by getLayer().
     */
    public SMALayerDrawable getLayerDrawable() {
        return new SMALayerDrawable();
    }

    /**
     * A value starting with "#" is a colour, anything else an image name.
     */
    protected Drawable getDrawableOrColor(String value) {
        if (value == null) {
            return null;
        }
        // A failed image load gives null, which add() skips.
        if (value.startsWith("#")) {
            return getColorDrawable(value);
        }
        return getDrawable(value);
    }

    /**
     * Drawable with one image or colour per state. States are matched in the order they are
     * added, so inverse(), the idle state, comes last.
     */
    public class SMAStateListDrawable extends StateListDrawable {

        protected SMAStateListDrawable add(int[] states, Drawable drawable) {
            // A null drawable, such as a missing image, adds no state. Touches then fall through
            // to the later states.
            if (drawable != null) {
                addState(states, drawable);
            }
            return this;
        }

        public SMAStateListDrawable pressed(String value) {
            return add(new int[]{android.R.attr.state_pressed}, getDrawableOrColor(value));
        }

        public SMAStateListDrawable pressed(Drawable drawable) {
            return add(new int[]{android.R.attr.state_pressed}, drawable);
        }

        public SMAStateListDrawable focused(String value) {
            return add(new int[]{android.R.attr.state_focused}, getDrawableOrColor(value));
        }

        public SMAStateListDrawable focused(Drawable drawable) {
            return add(new int[]{android.R.attr.state_focused}, drawable);
        }

        public SMAStateListDrawable selected(String value) {
            return add(new int[]{android.R.attr.state_selected}, getDrawableOrColor(value));
        }

        public SMAStateListDrawable selected(Drawable drawable) {
            return add(new int[]{android.R.attr.state_selected}, drawable);
        }

        public SMAStateListDrawable checked(String value) {
            return add(new int[]{android.R.attr.state_checked}, getDrawableOrColor(value));
        }

        public SMAStateListDrawable checked(Drawable drawable) {
            return add(new int[]{android.R.attr.state_checked}, drawable);
        }

        /**
         * The idle state, used when no other state matches.
         */
        public SMAStateListDrawable inverse(String value) {
            // An empty state set matches every state. Added before the others, it would hide them.
            return add(new int[]{}, getDrawableOrColor(value));
        }

        public SMAStateListDrawable inverse(Drawable drawable) {
            return add(new int[]{}, drawable);
        }
    }

    /**
     * Text colours per state; inverse() gives the idle colour and returns the ColorStateList.
     */
    public class SMAStateListColor {

        protected List<int[]> states = new ArrayList<>();
        protected List<Integer> colors = new ArrayList<>();

        protected SMAStateListColor add(int state, String color) {
            // A null colour adds no state. The colour is parsed here, so a malformed one throws at
            // this call.
            if (color != null) {
                states.add(new int[]{state});
                colors.add(Color.parseColor(color));
            }
            return this;
        }

        public SMAStateListColor pressed(String color) {
            return add(android.R.attr.state_pressed, color);
        }

        public SMAStateListColor focused(String color) {
            return add(android.R.attr.state_focused, color);
        }

        public SMAStateListColor selected(String color) {
            return add(android.R.attr.state_selected, color);
        }

        public ColorStateList inverse(String color) {
            // One extra slot holds the idle colour, placed last so the specific states match
            // first. pressed then inverse gives {{pressed}, {}}.
            int[][] allStates = new int[states.size() + 1][];
            int[] allColors = new int[colors.size() + 1];
            for (int i = 0; i < states.size(); i++) {
                allStates[i] = states.get(i);
                allColors[i] = colors.get(i);
            }
            allStates[states.size()] = new int[]{};
            allColors[colors.size()] = Color.parseColor(color);
            return new ColorStateList(allStates, allColors);
        }
    }

    /**
     * Progress bar drawable: a background colour under a progress colour clipped to the progress.
     */
    public class SMALayerDrawable {

        protected String backgroundProgressColor;
        protected String progressColor;

        public SMALayerDrawable backgroundProgressColor(String color) {
            this.backgroundProgressColor = color;
            return this;
        }

        public SMALayerDrawable progressColor(String color) {
            this.progressColor = color;
            return this;
        }

        public LayerDrawable getLayer() {
            // Both colours must be set before getLayer().
            Drawable background = getColorDrawable(backgroundProgressColor);
            // The clip follows the drawable level (0..10000) that the progress bar sets from its
            // progress, filling from the start edge.
            Drawable progress = new ClipDrawable(getColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background, progress});
            // The progress bar finds its background and progress layers by these ids.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.progress);
            return layerDrawable;
        }
    }
}
