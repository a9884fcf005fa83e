package com.instabug.library.util;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Stands in for the bug-reporting SDK's drawable helper: tints a view's background.
 */
public class DrawableUtils {
    public static void setColor(View view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }
}
