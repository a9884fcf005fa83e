package com.instabug.library;

/**
 * Stands in for the bug-reporting SDK's state: not built until Instabug.Builder.build() enables it.
 */
public enum InstabugState {
    NOT_BUILT, ENABLED
}
