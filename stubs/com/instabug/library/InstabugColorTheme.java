package com.instabug.library;

/**
 * Stands in for the bug-reporting SDK's colour themes.
 */
public enum InstabugColorTheme {
    InstabugColorThemeLight, InstabugColorThemeDark
}
