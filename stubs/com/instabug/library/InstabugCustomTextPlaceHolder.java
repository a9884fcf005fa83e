package com.instabug.library;

import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stands in for the bug-reporting SDK's custom texts: the app's replacement for each text key.
 */
public class InstabugCustomTextPlaceHolder {
    private final Map<Key, String> placeHolders = new EnumMap<>(Key.class);

    public void set(Key key, String value) {
        placeHolders.put(key, value);
    }

    @Nullable
    public String get(Key key) {
        return placeHolders.get(key);
    }

    public enum Key {
        SURVEYS_WELCOME_SCREEN_TITLE, SURVEYS_WELCOME_SCREEN_SUBTITLE, SURVEYS_WELCOME_SCREEN_BUTTON
    }
}
