package com.instabug.library.util;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugCustomTextPlaceHolder;

/**
 * Stands in for the bug-reporting SDK's custom text lookup: the app's text for the key, else the
 * given default.
 */
public class PlaceHolderUtils {
    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, String defaultValue) {
        InstabugCustomTextPlaceHolder placeHolder = Instabug.getCustomTextPlaceHolders();
        String value = placeHolder == null ? null : placeHolder.get(key);
        return value == null ? defaultValue : value;
    }
}
