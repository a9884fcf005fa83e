package com.instabug.survey.ui.base.intro.partial;

import com.instabug.survey.ui.base.QuestionScreenFragment;

/**
 * Stands in for the survey SDK's partial intro screen.
 */
public class IntroPartialFragment extends QuestionScreenFragment {
}
