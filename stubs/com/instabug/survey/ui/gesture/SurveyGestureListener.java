/*
 * A fling counts as a swipe only when vertical travel beats horizontal, so 100 up and 30 across
 * calls onSwipeUp; otherwise, or without a start event, onFling returns false.
 */
package com.instabug.survey.ui.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

/**
 * Stands in for the survey SDK's gesture listener: hands taps, long presses and mostly vertical
 * flings (up or down) to its callbacks.
 */
public class SurveyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final GestureCallbacks callbacks;

    public SurveyGestureListener(GestureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        callbacks.onSingleTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callbacks.onDoubleTap();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        callbacks.onLongPress();
    }

    @Override
    public boolean onFling(@Nullable MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || Math.abs(e2.getY() - e1.getY()) <= Math.abs(e2.getX() - e1.getX())) {
            return false;
        }
        if (e2.getY() < e1.getY()) {
            callbacks.onSwipeUp();
        } else {
            callbacks.onSwipeDown();
        }
        return true;
    }

    public interface GestureCallbacks {
        void onSingleTap();

        void onDoubleTap();

        void onLongPress();

        void onSwipeUp();

        void onSwipeDown();
    }
}
