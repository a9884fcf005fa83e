package com.instabug.survey.models;

import java.io.Serializable;

/**
 * Stands in for the survey SDK's question: its type (text, choice, star rating or NPS) and title.
 */
public class SurveyQuestion implements Serializable {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_CHOICE = 1;
    public static final int TYPE_STAR_RATING = 2;
    public static final int TYPE_NPS = 3;

    private final int type;
    private final String title;

    public SurveyQuestion(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
