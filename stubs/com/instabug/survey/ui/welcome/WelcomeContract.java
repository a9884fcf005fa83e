package com.instabug.survey.ui.welcome;

/**
 * Stands in for the survey SDK's welcome screen presenter contract.
 */
public interface WelcomeContract {
    void updatePoweredByFooter();
}
