/*
 * A lazily created singleton that holds one settings object and two invoker slots; the setters
 * only store the invoker, so nothing here shows or hides it.
 */
package com.instabug.library.invocation;

import androidx.annotation.Nullable;

import com.instabug.library.invocation.floatingbutton.FloatingButtonInvoker;
import com.instabug.library.invocation.floatingbutton.Invoker;

/**
 * Stands in for the bug-reporting SDK's invocation manager: keeps the invocation settings (the
 * floating button's edge and y), the invoker the SDK shows and the invoker last used.
 */
public class InvocationManager {
    @Nullable
    private static InvocationManager instance;
    private final InvocationSettings settings = new InvocationSettings();
    @Nullable
    private Invoker<?> currentInvoker;
    @Nullable
    private Invoker<?> lastUsedInvoker;

    public static synchronized InvocationManager getInstance() {
        if (instance == null) {
            instance = new InvocationManager();
        }
        return instance;
    }

    public InvocationSettings getCurrentInvocationSettings() {
        return settings;
    }

    @Nullable
    public Invoker<?> getCurrentInvoker() {
        return currentInvoker;
    }

    public void setCurrentInvoker(Invoker<?> invoker) {
        currentInvoker = invoker;
    }

    @Nullable
    public Invoker<?> getLastUsedInvoker() {
        return lastUsedInvoker;
    }

    public void setLastUsedInvoker(Invoker<?> invoker) {
        lastUsedInvoker = invoker;
    }

    public static class InvocationSettings {
        private final FloatingButtonInvoker.FloatingButtonParams floatingButtonParams = new FloatingButtonInvoker.FloatingButtonParams();

        public FloatingButtonInvoker.FloatingButtonParams getFloatingButtonParams() {
            return floatingButtonParams;
        }
    }
}
