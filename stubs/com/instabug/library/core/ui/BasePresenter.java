package com.instabug.library.core.ui;

import java.lang.ref.WeakReference;

/**
 * Stands in for the bug-reporting SDK's base presenter: a weak reference to its view.
 */
public class BasePresenter<V> {
    protected WeakReference<V> view;

    public BasePresenter(V view) {
        this.view = new WeakReference<>(view);
    }
}
