package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.os.Build;

public class LanguageUtils {

    /**
     * Returns the language code of the context's configuration, for example "fr".
     */
    public static String getAppLanguage(Context context) {
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // language. Earlier versions have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        }
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
