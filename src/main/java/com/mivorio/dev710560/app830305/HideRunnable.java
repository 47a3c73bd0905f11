/*
 * Starts the held animation on the held view when run, so the start can be posted or delayed like
 * any other Runnable.
 */
package com.mivorio.dev710560.app830305;

import android.view.View;
import android.view.animation.Animation;

/** Starts the slide-out animation on the banner view. */
public final class HideRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    public HideRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        this.view.startAnimation(this.animation);
    }
}
