package com.instabug.library.invocation.util;

/**
 * Stands in for the bug-reporting SDK's floating button edges.
 */
public enum InstabugFloatingButtonEdge {
    LEFT, RIGHT
}
