package com.instabug.survey.ui.gestures;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the survey SDK's welcome screen touch helper: the same work as
 * ui.gesture.SurveyTouchHelper, its complete and resume mapped to dismissal and cancellation.
 */
public class SurveyTouchHelper {
    public static void handleTouch(View view, MotionEvent event, boolean isPartialLayout, boolean dismissOnDrag, SurveyDismissListener listener) {
        com.instabug.survey.ui.gesture.SurveyTouchHelper.dispatchTouch(view, event, isPartialLayout, dismissOnDrag, listener);
    }

    public interface SurveyDismissListener extends com.instabug.survey.ui.gesture.SurveyTouchHelper.SurveyDismissListener {
        void dismissSurvey();

        void onSurveyCancelled();

        @Override
        default void onSurveyComplete() {
            dismissSurvey();
        }

        @Override
        default void resumeSurvey() {
            onSurveyCancelled();
        }
    }
}
