package com.instabug.library;

/**
 * Stands in for the bug-reporting SDK's switchable features and their states.
 */
public enum Feature {
    WHITE_LABELING;

    public enum State {
        ENABLED, DISABLED
    }
}
