package com.instabug.survey.models;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stands in for the survey SDK's survey: its type (a plain survey, an NPS survey or a store-rating
 * survey) and its questions.
 */
public class Survey implements Serializable {
    public static final int TYPE_SURVEY = 0;
    public static final int TYPE_NPS = 1;
    public static final int TYPE_STORE_RATING = 2;

    private final int type;
    @Nullable
    private final ArrayList<SurveyQuestion> questions;

    public Survey(int type, @Nullable ArrayList<SurveyQuestion> questions) {
        this.type = type;
        this.questions = questions;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public ArrayList<SurveyQuestion> getQuestions() {
        return questions;
    }

    public boolean isNPSSurvey() {
        return type == TYPE_NPS;
    }

    public boolean isStoreRatingSurvey() {
        return type == TYPE_STORE_RATING;
    }
}
