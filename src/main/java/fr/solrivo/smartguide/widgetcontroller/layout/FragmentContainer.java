package fr.solrivo.smartguide.widgetcontroller.layout;

import android.animation.Animator;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

/**
 * FragmentContainer : shows one fragment of a list at a time, replacing it with the chosen
 * animation. The fragments go to the fragment manager of the activity the container lives in;
 * the container takes the event index as id, so that several containers of one screen do not
 * clash.
 */
public class FragmentContainer extends FrameLayout {

    protected List<Fragment> fragments = new ArrayList<>();

    public FragmentContainer(Context context) {
        super(context);
    }

    public FragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initData(List<Fragment> fragments, int eventIdx) {
        this.fragments = fragments;
        // The event index becomes the view id, and transaction.replace finds the container by that
        // id; two containers given the same index would both aim at the first one found.
        setId(eventIdx);
    }

    /**
     * Shows the fragment at this position of the list given to initData.
     */
    public void replaceCurrentFragment(int position, FragmentAnimation animation) {
        // The position must lie within the list given to initData; before initData the list is
        // empty and any position throws.
        replaceCurrentFragment(fragments.get(position), animation);
    }

    public void replaceCurrentFragment(Fragment fragment, FragmentAnimation animation) {
        FragmentManager fragmentManager = getFragmentManager();
        // When no FragmentActivity is among the wrapped contexts, nothing is replaced and no
        // animation runs.
        if (fragmentManager == null) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // FADE and SLIDE_RIGHT are transaction animations, set before replace; CIRCULAR and FLIP
        // move the container itself after commit; any other value gives no animation.
        if (animation == FragmentAnimation.FADE) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (animation == FragmentAnimation.SLIDE_RIGHT) {
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        transaction.replace(getId(), fragment);
        transaction.commit();

        // Starting a circular reveal on a detached view throws, so before attach CIRCULAR just
        // shows the fragment. The end radius is half the diagonal, e.g. 1080 x 1920 gives about
        // 1101, so the circle reaches the corners.
        if (animation == FragmentAnimation.CIRCULAR && isAttachedToWindow()) {
            // The new content is revealed from the centre
            Animator reveal = ViewAnimationUtils.createCircularReveal(this, getWidth() / 2, getHeight() / 2, 0,
                    (float) Math.hypot(getWidth(), getHeight()) / 2f);
            reveal.start();
        } else if (animation == FragmentAnimation.FLIP) {
            // The container turns a quarter back, showing the new content
            setRotationY(90f);
            // At 90 degrees the container is edge-on, so it turns back to face the user over 300
            // ms.
            animate().rotationY(0f).setDuration(300).start();
        }
    }

    private FragmentManager getFragmentManager() {
        Context context = getContext();
        // getContext may be a wrapper such as a themed context; it is unwrapped until an activity
        // or a non-wrapper is reached.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return ((FragmentActivity) context).getSupportFragmentManager();
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
