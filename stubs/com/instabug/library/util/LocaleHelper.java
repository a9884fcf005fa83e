package com.instabug.library.util;

import android.content.Context;
import android.view.View;

/**
 * Stands in for the bug-reporting SDK's locale helper.
 */
public class LocaleHelper {
    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
