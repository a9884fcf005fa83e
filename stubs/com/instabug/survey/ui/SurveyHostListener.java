package com.instabug.survey.ui;

import com.instabug.survey.models.Survey;

/**
 * Stands in for the survey SDK's host of survey screens, told when a survey is done.
 */
public interface SurveyHostListener {
    void onSurveyFinished(Survey survey);

    void onNpsSurveyCompleted(Survey survey);
}
