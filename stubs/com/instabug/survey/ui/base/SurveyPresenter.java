package com.instabug.survey.ui.base;

/**
 * Stands in for the survey SDK's survey screen presenter; the survey screens call nothing on it.
 */
public class SurveyPresenter {
}
