package com.instabug.survey.ui;

import androidx.fragment.app.FragmentManager;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.base.SurveyFragmentFactory;

/**
 * Stands in for the survey SDK's navigator: puts the survey's first screen in the container.
 */
public class SurveyNavigator {
    public static void navigateToSurvey(FragmentManager fragmentManager, Survey survey) {
        fragmentManager.beginTransaction()
                .replace(R.id.instabug_fragment_container, SurveyFragmentFactory.createFragment(survey, true))
                .commit();
    }
}
