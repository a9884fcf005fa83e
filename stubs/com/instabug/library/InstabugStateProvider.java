package com.instabug.library;

/**
 * Stands in for the bug-reporting SDK's state holder.
 */
public class InstabugStateProvider {
    private static final InstabugStateProvider instance = new InstabugStateProvider();
    private InstabugState state = InstabugState.NOT_BUILT;

    public static InstabugStateProvider getInstance() {
        return instance;
    }

    public InstabugState getState() {
        return state;
    }

    public void setState(InstabugState state) {
        this.state = state;
    }
}
