/*
 * Returns a binding's primary and secondary views by casting it to ViewPairBinding, so any other
 * generated binding throws ClassCastException.
 */
package com.mivorio.dev710560.app830305;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev710560.app830305.databinding.ViewPairBinding;

/** Provides access to generated data binding layout views */
public final class DataBindingViewProvider implements ViewProvider {
    @Override
    public View getPrimaryView(ViewDataBinding dataBinding) {
        return ((ViewPairBinding)dataBinding).primaryView;
    }

    @Override
    public View getSecondaryView(ViewDataBinding dataBinding) {
        return ((ViewPairBinding)dataBinding).secondaryView;
    }
}
