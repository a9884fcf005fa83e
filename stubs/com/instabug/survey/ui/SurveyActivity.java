package com.instabug.survey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library._InstabugActivity;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.welcome.BaseWelcomeFragment;

/**
 * Stands in for the survey SDK's survey activity: started with a survey (extra "survey"), it shows
 * the welcome screen in instabug_fragment_container, keeps the page the screens set, and finishes
 * on completion or dismissal, with the outcome ("completed", "nps_completed", "dismissed") as its
 * result's action. It takes the dark theme when the SDK's is dark. The stand-in has no page
 * animations.
 */
public class SurveyActivity extends AppCompatActivity implements SurveyHostListener, _InstabugActivity {
    public static final String KEY_SURVEY = "survey";
    @Nullable
    private Survey survey;
    private SurveyPage page = SurveyPage.PARTIAL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, which restores the screens that read it.
        survey = (Survey) getIntent().getSerializableExtra(KEY_SURVEY);
        if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeDark) {
            setTheme(R.style.Theme_AppCompat_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instabug_survey_activity);
        if (savedInstanceState == null && survey != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.instabug_fragment_container, BaseWelcomeFragment.newInstance(survey))
                    .commit();
        }
    }

    @Nullable
    public Survey getSurvey() {
        return survey;
    }

    public SurveyPage getPage() {
        return page;
    }

    public void setPage(SurveyPage page, boolean withAnimation) {
        this.page = page;
    }

    public void setShadowVisible(boolean visible) {
        findViewById(R.id.instabug_survey_activity_shadow).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onSurveyCompleted(Survey survey) {
        finishWith("completed", survey);
    }

    @Override
    public void onSurveyFinished(Survey survey) {
        onSurveyCompleted(survey);
    }

    @Override
    public void onNpsSurveyCompleted(Survey survey) {
        finishWith("nps_completed", survey);
    }

    public void dismissSurvey(Survey survey) {
        finishWith("dismissed", survey);
    }

    private void finishWith(String outcome, Survey survey) {
        setResult(RESULT_OK, new Intent(outcome).putExtra(KEY_SURVEY, survey));
        finish();
    }
}
