package com.instabug.survey.ui.base;

import androidx.fragment.app.Fragment;

import com.instabug.survey.models.Survey;
import com.instabug.survey.models.SurveyQuestion;
import com.instabug.survey.ui.base.choice.partial.ChoicePartialFragment;
import com.instabug.survey.ui.base.intro.partial.IntroPartialFragment;
import com.instabug.survey.ui.base.nps.NpsFragment;
import com.instabug.survey.ui.base.rating.partial.RatingPartialFragment;
import com.instabug.survey.ui.base.text.partial.TextPartialFragment;

import java.util.List;

/**
 * Stands in for the survey SDK's screen factory: a store-rating survey, or one without questions,
 * opens on the intro; any other on its first question's screen. The stand-in screens don't
 * animate.
 */
public class SurveyFragmentFactory {
    public static Fragment createFragment(Survey survey, boolean showWithAnimation) {
        List<SurveyQuestion> questions = survey.getQuestions();
        if (survey.isStoreRatingSurvey() || questions == null || questions.isEmpty()) {
            return new IntroPartialFragment();
        }
        switch (questions.get(0).getType()) {
            case SurveyQuestion.TYPE_TEXT:
                return new TextPartialFragment();
            case SurveyQuestion.TYPE_CHOICE:
                return new ChoicePartialFragment();
            case SurveyQuestion.TYPE_STAR_RATING:
                return new RatingPartialFragment();
            default:
                return new NpsFragment();
        }
    }
}
