package com.instabug.survey.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.instabug.survey.R;

/**
 * Common part of the stand-in survey screens (NpsFragment and the partial ones): the survey's
 * first question on one layout, its lines limited in landscape.
 */
public abstract class QuestionScreenFragment extends TouchSurveyFragment {
    @Override
    public int getLayout() {
        return R.layout.instabug_survey_question;
    }

    @Nullable
    @Override
    public String getFragmentTitle() {
        return currentQuestion == null ? null : currentQuestion.getTitle();
    }

    @Override
    public void initViews(View view, @Nullable Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        if (survey != null && survey.getQuestions() != null && !survey.getQuestions().isEmpty()) {
            currentQuestion = survey.getQuestions().get(0);
        }
        if (questionTextView != null) {
            questionTextView.setText(getFragmentTitle());
        }
        limitQuestionLines();
    }
}
