package com.instabug.library.invocation.floatingbutton;

/**
 * Stands in for the bug-reporting SDK's invoker: a way of invoking it that can be shown and hidden.
 */
public interface Invoker<T> {
    void show();

    void hide();

    boolean isShowing();
}
