package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

public class Utils {

    private static String TAG = Utils.class.getSimpleName();

    /**
     * Image size suffixes, by size index: 0 thumbnail, 1 list, 2 full screen, 3 POI photo,
     * 4 large, 5 panorama. For example "statue" with index 4 gives "statue_XL.jpg".
     */
    private static final String[] IMAGE_SIZES = {"_XS", "_S", "_M", "_L", "_XL", "_XXL"};
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".png"};

    private static ObjectMapper objectMapper;

    /**
     * Jackson reads private fields too, and ignores JSON keys that have no field. Untyped values
     * (the description maps) come out as Integer, Double, String, Boolean, ArrayList and
     * LinkedHashMap.
     */
    private static ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return objectMapper;
    }

    /**
     * Reads the JSON file through the asset manager (its default storage and extension directory,
     * or the bundled assets for an "assets://" name) and maps it onto the class. Returns null when
     * the file is missing or cannot be parsed.
     */
    public static Object parseJson(String fileName, Class<?> cls, SMAAssetManager assetManager) {
        String json = assetManager.getString(fileName);
        if (json == null) {
            return null;
        }
        return parseJsonString(json, cls);
    }

    /**
     * Returns null when the text cannot be parsed.
     */
    public static Object parseJsonString(String json, Class<?> cls) {
        try {
            // Jackson's parse and mapping errors are IOExceptions and give null. Other runtime
            // errors propagate.
            return getObjectMapper().readValue(json, cls);
        } catch (IOException e) {
            Log.e(TAG, "parseJsonString " + cls.getSimpleName() + ": " + e.getMessage());
            // Logged both to logcat and through SLF4J.
            LoggerFactory.getLogger(Utils.class).error("parseJsonString " + cls.getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns the string resource with this name, for example a language code gives the language
     * name, or null when there is none.
     */
    public static String getString(Context context, String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return null;
        }
        // getIdentifier returns 0 when no string has that name.
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return context.getString(id);
    }

    /**
     * Reads the whole stream as UTF-8 text, lines joined with "\n", and closes it.
     */
    public static String getStringFromInputStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Always decoded as UTF-8. Line ends are normalised and a final newline is dropped:
            // "a\r\nb\n" gives "a\nb".
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    sb.append("\n");
                }
                sb.append(line);
                first = false;
            }
        } catch (IOException e) {
            Log.e(TAG, "getStringFromInputStream: " + e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the wrapped stream. If the reader was never
                // built, the stream is closed directly.
                if (reader != null) {
                    reader.close();
                } else {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getStringFromInputStream: " + e.getMessage());
            }
        }
        // After a read error, the text read so far is returned rather than null.
        return sb.toString();
    }

    /**
     * Picks the size variant of an image that exists: "<name><size>.jpg" or ".png" (the size
     * suffix goes before the extension when the name has one), trying the asked size first, then
     * the bigger sizes, then the smaller ones. When no variant exists the name is returned
     * unchanged.
     */
    public static String getImageNameToLoad(String imageName, int sizeIdx, SMAAssetManager assetManager) {
        if (imageName == null || imageName.isEmpty() || assetManager == null) {
            return imageName;
        }

        String baseName = imageName;
        String[] extensions = IMAGE_EXTENSIONS;
        int dot = imageName.lastIndexOf('.');
        // Only a dot after the last "/", and not in first position, starts an extension.
        // "img/photo.png" gives base "img/photo" and only ".png" is tried; "dir.v2/photo" has no
        // extension.
        if (dot > 0 && imageName.indexOf('/', dot) < 0) {
            baseName = imageName.substring(0, dot);
            extensions = new String[]{imageName.substring(dot)};
        }

        // Clamped to 0..5, so -1 acts as 0 and 9 acts as 5.
        int size = Math.max(0, Math.min(sizeIdx, IMAGE_SIZES.length - 1));
        // Index 3 tries _L, _XL and _XXL, then _M, _S and _XS.
        for (int i = size; i < IMAGE_SIZES.length; i++) {
            String found = findImage(baseName + IMAGE_SIZES[i], extensions, assetManager);
            if (found != null) return found;
        }
        for (int i = size - 1; i >= 0; i--) {
            String found = findImage(baseName + IMAGE_SIZES[i], extensions, assetManager);
            if (found != null) return found;
        }
        return imageName;
    }

    private static String findImage(String name, String[] extensions, SMAAssetManager assetManager) {
        for (String extension : extensions) {
            // Existence is tested by opening the file; the stream is closed at once.
            InputStream inputStream = assetManager.getInputStream(name + extension);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "findImage: " + e.getMessage());
                }
                return name + extension;
            }
        }
        return null;
    }

    /**
     * Background with a pressed state. Each value is a colour ("#...") or an image name; an empty
     * pressed value gives no pressed state.
     */
    public static Drawable getIconStateList(String normal, String pressed, SMAAssetManager assetManager) {
        SMAAssetManager.SMAStateListDrawable stateListDrawable = assetManager.getStateListDrawable();
        if (pressed != null && !pressed.isEmpty()) {
            // The pressed state is added before inverse() because states are matched in the order
            // they are added.
            stateListDrawable.pressed(pressed);
        }
        return stateListDrawable.inverse(normal);
    }

    /**
     * Display density: 1 on mdpi, 2 on xhdpi...
     */
    public static float getDp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp * getDp(context));
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    /**
     * Title size times the structure's global title corrector, when it is not 0.
     */
    public static int getCorrectedTitleFontSize(int size, AppStructure appStructure) {
        // 0 means no corrector. For example, size 18 with corrector 1.2 gives 21.6, which rounds
        // to 22.
        if (appStructure != null && appStructure.getGlobalTitleFontSizeCorrector() != 0.0) {
            return (int) Math.round(size * appStructure.getGlobalTitleFontSizeCorrector());
        }
        return size;
    }

    /**
     * Text size times the structure's global default corrector, when it is not 0.
     */
    public static int getCorrectedDefaultFontSize(int size, AppStructure appStructure) {
        if (appStructure != null && appStructure.getGlobalDefaultFontSizeCorrector() != 0.0) {
            return (int) Math.round(size * appStructure.getGlobalDefaultFontSizeCorrector());
        }
        return size;
    }
}
