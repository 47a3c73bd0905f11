/*
 * Hides the held view only when the animation ends, so it stays visible while animating; start and
 * repeat are ignored.
 */
package com.mivorio.dev710560.app830305;

import android.view.View;
import android.view.animation.Animation;

/** Hides the banner view once its slide animation ends. */
public final class OverlayAnimationListener implements Animation.AnimationListener {
    private final View view;

    public OverlayAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the view's space in the layout.
        this.view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
