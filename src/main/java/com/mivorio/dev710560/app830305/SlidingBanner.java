/*
 * Inflates a layout supplied by a subclass into a parent ViewGroup when the subclass allows it.
 * For the TOP and BOTTOM positions it also schedules a 500 ms translation that starts 20 seconds
 * later. Subclasses provide the layout id, decide whether to show, and receive the inflated view
 * before it is attached; onAttach, onResume and onDetach are empty hooks.
 */
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base implementation for banners that are inflated into a parent layout and,
 * depending on their position, slide out of view after a delay.
 */
public abstract class SlidingBanner {
    boolean shown = false;
    boolean animating = false;
    OverlayCallback callback;

    public boolean show(Activity activity, ViewGroup parentLayout, int position) {
        if ((activity == null) || (parentLayout == null)) {
            // We can't continue without the activity or parent layout - they're required
            return false;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View overlayView = null;

        int layoutResId = this.getLayoutResId();

        // Nothing is inflated when shouldShow() is false or no inflater is available, and show()
        // then returns false.
        if (this.shouldShow() && (inflater != null)) {
            // Inflating with a null root means the layout's own root layout parameters are not
            // applied; addView's defaults are used instead.
            overlayView = inflater.inflate(layoutResId, null);

            if (overlayView != null) {
                // Called before addView, so a subclass can fill in the view before it appears.
                this.onInflated(activity, overlayView);
            }
        }

        if (overlayView != null) {
            parentLayout.addView(overlayView);

            // Positions other than TOP and BOTTOM leave the banner in place with nothing
            // scheduled, yet show() still returns true.
            if (position == AdConfig.AdPosition.TOP) {
                if (AdConfig.OverlayHelper.canShow(activity)) {
                    Handler adAnimationHandler = new Handler();
                    // Moves the view down by one full height of itself over 500 ms with an ease-in
                    // curve; HideRunnable gets the view and this animation and is posted to run
                    // after 20 000 ms on a Handler for the calling thread.
                    TranslateAnimation showAdTransition = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1);
                    showAdTransition.setDuration(500);
                    showAdTransition.setInterpolator(new AccelerateInterpolator(1));
                    showAdTransition.setAnimationListener(new OverlayAnimationListener(overlayView));
                    Runnable showAdRunnable = new HideRunnable(overlayView, showAdTransition);
                    adAnimationHandler.postDelayed(showAdRunnable, 20 * 1000);
                }
            }
            else if (position == AdConfig.AdPosition.BOTTOM) {
                if (AdConfig.OverlayHelper.canShow(activity)) {
                    Handler adAnimationHandlerBottom = new Handler();
                    // Same as the TOP case except the delta is -1, one full height upward.
                    TranslateAnimation showAdTransitionBottom = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -1);
                    showAdTransitionBottom.setDuration(500);
                    showAdTransitionBottom.setInterpolator(new AccelerateInterpolator(1));
                    showAdTransitionBottom.setAnimationListener(new OverlayAnimationListener(overlayView));
                    Runnable showAdRunnableBottom = new HideRunnable(overlayView, showAdTransitionBottom);
                    adAnimationHandlerBottom.postDelayed(showAdRunnableBottom, 20 * 1000);
                }
            }

            return true;
        }

        // If we reach this point, then the overlay wasn't shown
        return false;
    }

    protected void onAttach(Activity activity) {
    }

    protected abstract int getLayoutResId();

    /** Provides an opportunity for subclasses to access the view before it's added to the UI */
    protected abstract boolean onInflated(Activity activity, View view);

    /**
     * @return true if this overlay should be shown, false otherwise
     */
    protected abstract boolean shouldShow();

    protected void onResume(Activity activity) {
    }

    protected void onDetach(Activity activity) {
    }
}
