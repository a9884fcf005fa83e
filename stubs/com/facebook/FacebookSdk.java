// Stand-in for the Facebook SDK (an ad and measurement service that can't be reached here): keeps
// the tracking settings it is given.
package com.facebook;

public final class FacebookSdk {
    private static boolean autoLogAppEventsEnabled = true;
    private static boolean advertiserIDCollectionEnabled = true;

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }
}
