package com.instabug.survey.ui.welcome;

/**
 * Stands in for the survey SDK's welcome screen view, as its presenter drives it.
 */
public interface WelcomeView {
    void hidePoweredByFooter();

    void showPoweredByFooter();
}
