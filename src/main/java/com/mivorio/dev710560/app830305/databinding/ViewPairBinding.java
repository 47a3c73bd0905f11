package com.mivorio.dev710560.app830305.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev710560.app830305.R;

/** Binding of res/layout/view_pair.xml, written by hand as data binding would generate it. */
public final class ViewPairBinding extends ViewDataBinding {
    public final View primaryView;
    public final View secondaryView;

    public ViewPairBinding(View root) {
        this.primaryView = root.findViewById(R.id.primary_view);
        this.secondaryView = root.findViewById(R.id.secondary_view);
    }
}
