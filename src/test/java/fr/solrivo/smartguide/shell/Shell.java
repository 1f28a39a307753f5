package fr.solrivo.smartguide.shell;

import android.app.Activity;
import android.view.*;
import android.widget.TextView;
import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.Utils;

import static fr.solrivo.smartguide.Screens.idle;
import static fr.solrivo.smartguide.Screens.texts;

/** Shared steps of the shell tests: a structure loaded from JSON by the app's parser, its title, taps on texts. */
final class Shell {

    private Shell() {}

    /** A root screen description; quotes may be written as ' . */
    static String vc(int idx, String action, String title, String more) {
        // more must start with a comma, since it follows the icon fields. The title is also used
        // as tabTitle.
        return "{'idx':" + idx + ",'action':'" + action + "','descriptions':{'title':'" + title + "','tabTitle':'" + title
                + "','tabIcon':'tab_list.png','selectedTabIcon':'tab_list_selected.png'" + more + "}}";
    }

    /** Replaces the loaded structure by one parsed from JSON with Utils.parseJsonString, as the app loads it. */
    static AppStructure structure(String action, String roots, String styles, String... vcs) {
        // roots is a comma list of idx, and styles is a comma list of class style objects or
        // empty.
        String json = ("{'title':'Guide','action':'" + action + "','orientation':1,'backgroundSplash':'splash.png',"
                + "'viewControllers':[" + roots + "],'viewControllerDescriptions':[" + String.join(",", vcs) + "],"
                + "'classStyleDescriptions':[" + styles + "]}").replace('\'', '"');
        AppStructure structure = (AppStructure) Utils.parseJsonString(json, AppStructure.class);
        // Replaces the singleton, so every later screen in the test reads this structure.
        AppStructure.setInstance(structure);
        return structure;
    }

    static String title(Activity activity) {
        ViewGroup title = activity.findViewById(R.id.title);
        // Null when the title bar holds no view. Otherwise the title is its first child's text.
        return title.getChildCount() == 0 ? null : ((TextView) title.getChildAt(0)).getText().toString();
    }

    /** Taps the first visible text equal to text, through the nearest view that listens to clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError(text + " not in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Runs queued main-thread work, so the screen the tap opens is shown.
        idle();
    }

    private static View find(View view, String text) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match in that order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
