/*
 * Builds a context whose resources resolve in a chosen language by copying the current
 * configuration and setting its locale, then wraps the result.
 */
package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps a context so that its resources use the given language.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty language keeps the context's own configuration.
     */
    public static ContextWrapper wrap(Context context, String language) {
        // A copy, so that on API 24 and above the base context's own configuration is left
        // unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());

        if (language != null && !language.isEmpty()) {
            Locale locale = new Locale(language);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
                configuration.setLocales(new LocaleList(locale));
                context = context.createConfigurationContext(configuration);
            } else {
                configuration.locale = locale;
                // Before API 24 the shared Resources are updated in place, so the original context
                // switches language too, and the wrapper wraps that same context.
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }

        return new MyContextWrapper(context);
    }
}
