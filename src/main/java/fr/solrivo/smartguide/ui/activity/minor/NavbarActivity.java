/*
 * Hosts a single fragment under a toolbar with a back button and an optional point-of-interest
 * title. onCreate reads a ViewControllerDescription from the intent and creates the fragment named
 * by its action through reflection. It hands that fragment the description and session index 0 as
 * arguments and places it in the container. setToolbarBackground and unsetToolbarBackground fade
 * the toolbar in or out and show or hide the title.
 */
package fr.solrivo.smartguide.ui.activity.minor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;

public class NavbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navbar);

        ViewControllerDescription viewControllerDescription = new ViewControllerDescription();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getSerializable returns null when the extra is absent, and the navbar setup below is
            // then skipped entirely; with no extras at all, the empty default description is kept.
            viewControllerDescription = (ViewControllerDescription) extras.getSerializable("extra_view_controller");
        }

        // =====================================================================
        // Initialization: Navbar.

        if (viewControllerDescription != null) {
            Fragment fragment = getFragment(viewControllerDescription.action);

            if (fragment != null) {
                Bundle argument = new Bundle();
                // The fragment always receives session index 0, whatever index the launching
                // activity used.
                argument.putInt("extra_app_session_idx", 0);
                argument.putSerializable("extra_view_controller", viewControllerDescription);
                fragment.setArguments(argument);

                getSupportFragmentManager().beginTransaction().replace(R.id.activity_navbar_layout_container, fragment).commit();
            }

            // Without a "poiIdx" the title is left empty, whether or not a fragment was created.
            Integer poiIdx = (Integer) viewControllerDescription.getDescription("poiIdx");
            // The title comes from the POI at poiIdx in AppContent and is set only while session 0
            // exists.
            if (poiIdx != null && MainApp.getSession(0) != null ) {
                String title = AppContent.getInstance().getPOI(poiIdx).title;
                ((TextView) findViewById(R.id.partial_navbar_title)).setText(title);
            }
        }

        ((ImageView) findViewById(R.id.partial_navbar_back_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavbarActivity.this.finish();
            }
        });
    }

    public void setToolbarBackground(int color) {
        ((TextView) findViewById(R.id.partial_navbar_title)).setVisibility(View.VISIBLE);
        ConstraintLayout toolbarLayout = findViewById(R.id.activity_navbar_toolbar);
        // Fades the toolbar from transparent to opaque over 200 ms. Elevation is added only above
        // API 21, because the > test excludes Lollipop itself.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            toolbarLayout.setElevation(5);
        }
        toolbarLayout.startAnimation(fadeIn);
        toolbarLayout.setBackgroundColor(color);
    }

    public void unsetToolbarBackground(final int color) {
        final ConstraintLayout toolbarLayout = findViewById(R.id.activity_navbar_toolbar);
        ImageView backImageView = findViewById(R.id.partial_navbar_back_imageview);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            toolbarLayout.setElevation(5);
        }
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            // The colour and the hidden title are applied only when the 200 ms fade-out ends, so
            // the toolbar stays visible through the animation.
            public void onAnimationEnd(Animation animation) {
                toolbarLayout.setBackgroundColor(color);
                ((TextView) NavbarActivity.this.findViewById(R.id.partial_navbar_title)).setVisibility(View.GONE);
            }
        });

        toolbarLayout.startAnimation(fadeOut);
    }

    private Fragment getFragment(String className) {
        try {
            // className must be fully qualified, and the class must have an accessible no-argument
            // constructor. On failure the trace is printed and null is returned, so no fragment is
            // added.
            Class clazz = Class.forName(className);
            return (Fragment) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
