package com.instabug.survey.ui.base.rating.partial;

import com.instabug.survey.ui.base.QuestionScreenFragment;

/**
 * Stands in for the survey SDK's partial star rating screen.
 */
public class RatingPartialFragment extends QuestionScreenFragment {
}
