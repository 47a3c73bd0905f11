package com.mivorio.dev710560.app830305;

import android.databinding.ViewDataBinding;
import android.view.View;

/** Gives the two views of a binding. */
public interface ViewProvider {
    View getPrimaryView(ViewDataBinding dataBinding);
    View getSecondaryView(ViewDataBinding dataBinding);
}
