package com.instabug.survey.ui.gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the survey SDK's touch helper. A partial layout follows a downward drag and is put
 * back on release. Where the caller lets it dismiss, a release past a third of the view's height
 * completes the survey through the listener and a shorter one resumes it. register and unregister
 * drop any drag in progress when a screen starts or ends listening.
 */
public class SurveyTouchHelper {
    private static float downY = Float.NaN;

    public static void register() {
        downY = Float.NaN;
    }

    public static void unregister() {
        downY = Float.NaN;
    }

    public static void dispatchTouch(View view, MotionEvent event, boolean isPartialLayout, boolean dismissOnDrag, SurveyDismissListener listener) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPartialLayout && !Float.isNaN(downY)) {
                    view.setTranslationY(Math.max(0, event.getRawY() - downY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Float.isNaN(downY)) {
                    break;
                }
                boolean draggedAway = event.getRawY() - downY > view.getHeight() / 3F;
                downY = Float.NaN;
                view.setTranslationY(0);
                if (dismissOnDrag) {
                    if (draggedAway) {
                        listener.onSurveyComplete();
                    } else {
                        listener.resumeSurvey();
                    }
                }
                break;
        }
    }

    public interface SurveyDismissListener {
        void onSurveyComplete();

        void resumeSurvey();
    }
}
