// Stand-in for React Native's ViewGroupManager: the view manager base for views holding children.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
}
