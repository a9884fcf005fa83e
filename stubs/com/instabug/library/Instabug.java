package com.instabug.library;

import android.app.Application;

import androidx.annotation.Nullable;

import com.instabug.library.invocation.Invocation;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.floatingbutton.FloatingButtonInvoker;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

/**
 * Stands in for the bug-reporting SDK's entry point (the served SDK is obfuscated). Building it
 * enables the SDK, tracks the resumed activity and shows the floating button invoker there;
 * show() starts the invocation. It keeps the user data, colour theme and custom texts. The
 * stand-in sends no reports, so the app token isn't used.
 */
public class Instabug {
    private static final int PRIMARY_COLOR = 0xFF1D82DC;
    private static InstabugColorTheme theme = InstabugColorTheme.InstabugColorThemeLight;
    @Nullable
    private static InstabugCustomTextPlaceHolder customTextPlaceHolder;
    @Nullable
    private static Invocation invocation;
    @Nullable
    private static String userData;

    public static void show() {
        if (invocation != null) {
            invocation.start();
        }
    }

    public static void setUserData(String data) {
        if (InstabugStateProvider.getInstance().getState() != InstabugState.ENABLED) {
            throw new IllegalStateException("Instabug isn't built");
        }
        userData = data;
    }

    @Nullable
    public static String getUserData() {
        return userData;
    }

    public static int getPrimaryColor() {
        return PRIMARY_COLOR;
    }

    public static InstabugColorTheme getTheme() {
        return theme;
    }

    public static void setColorTheme(InstabugColorTheme colorTheme) {
        theme = colorTheme;
    }

    @Nullable
    public static InstabugCustomTextPlaceHolder getCustomTextPlaceHolders() {
        return customTextPlaceHolder;
    }

    public static void setCustomTextPlaceHolders(@Nullable InstabugCustomTextPlaceHolder placeHolder) {
        customTextPlaceHolder = placeHolder;
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application, String token) {
            this.application = application;
        }

        public void build() {
            invocation = new Invocation(application);
            InvocationManager.getInstance().setCurrentInvoker(new FloatingButtonInvoker(invocation));
            InstabugStateProvider.getInstance().setState(InstabugState.ENABLED);
            InstabugInternalTrackingDelegate.init(application);
        }
    }
}
