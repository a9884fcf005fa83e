package com.instabug.survey.ui.base.text.partial;

import com.instabug.survey.ui.base.QuestionScreenFragment;

/**
 * Stands in for the survey SDK's partial text question screen.
 */
public class TextPartialFragment extends QuestionScreenFragment {
}
