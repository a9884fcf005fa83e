package com.instabug.survey.ui.base.choice.partial;

import com.instabug.survey.ui.base.QuestionScreenFragment;

/**
 * Stands in for the survey SDK's partial choice question screen.
 */
public class ChoicePartialFragment extends QuestionScreenFragment {
}
