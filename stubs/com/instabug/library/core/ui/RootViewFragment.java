package com.instabug.library.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Part of the InstabugBaseFragment stand-in: inflates getLayout(), keeps it as rootView, hands it
 * to initViews and finds views in it. Kept out of the generic class so that screens extending the
 * raw InstabugBaseFragment still get findViewById's view type.
 */
abstract class RootViewFragment extends Fragment {
    @Nullable
    protected View rootView;

    public abstract int getLayout();

    public abstract void initViews(View view, @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayout(), container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    @Nullable
    public <T extends View> T findViewById(@IdRes int id) {
        return rootView == null ? null : rootView.<T>findViewById(id);
    }
}
