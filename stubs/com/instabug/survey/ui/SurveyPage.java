package com.instabug.survey.ui;

/**
 * Stands in for the survey SDK's pages: the partial (teaser) one, and the primary and secondary
 * full ones.
 */
public enum SurveyPage {
    PRIMARY, SECONDARY, PARTIAL
}
