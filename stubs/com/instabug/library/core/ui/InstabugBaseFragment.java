package com.instabug.library.core.ui;

import androidx.annotation.Nullable;

/**
 * Stands in for the bug-reporting SDK's base fragment: its view (RootViewFragment) and its
 * presenter.
 */
public abstract class InstabugBaseFragment<P extends BasePresenter> extends RootViewFragment {
    @Nullable
    protected P presenter;
}
