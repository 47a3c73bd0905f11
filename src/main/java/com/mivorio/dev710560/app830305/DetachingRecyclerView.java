/*
 * A RecyclerView that drops its adapter every time it is detached from the window, so a detached
 * list holds no adapter until one is set again.
 */
package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The parent detach runs first, and passing true to swapAdapter also recycles the item
		// views already shown.
		super.onDetachedFromWindow();
		// Drop the adapter once the view leaves the window
		swapAdapter(null, true);
	}
}
