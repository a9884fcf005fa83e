package com.instabug.survey.utils;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Stands in for the survey SDK's view helper: a title takes at most two lines, ending in an
 * ellipsis.
 */
public class SurveyViewUtils {
    public static void setupTitleView(TextView titleView) {
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
