/*
 * init registers the one delegate with the application. On resume it weakly records the activity
 * and shows the manager's current invoker; on pause it hides the invoker and forgets the activity
 * only if it is the recorded one.
 */
package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.floatingbutton.Invoker;

import java.lang.ref.WeakReference;

/**
 * Stands in for the bug-reporting SDK's activity tracking: keeps the resumed activity, shows the
 * SDK's current invoker when an activity resumes and hides it when the activity pauses.
 */
public class InstabugInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {
    private static final InstabugInternalTrackingDelegate instance = new InstabugInternalTrackingDelegate();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static InstabugInternalTrackingDelegate getInstance() {
        return instance;
    }

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(instance);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        Invoker<?> invoker = InvocationManager.getInstance().getCurrentInvoker();
        if (invoker != null) {
            invoker.show();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Invoker<?> invoker = InvocationManager.getInstance().getCurrentInvoker();
        if (invoker != null) {
            invoker.hide();
        }
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
