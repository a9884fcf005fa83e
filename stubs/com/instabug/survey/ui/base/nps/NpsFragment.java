package com.instabug.survey.ui.base.nps;

import com.instabug.survey.ui.base.QuestionScreenFragment;

/**
 * Stands in for the survey SDK's NPS question screen (a full layout).
 */
public class NpsFragment extends QuestionScreenFragment {
}
