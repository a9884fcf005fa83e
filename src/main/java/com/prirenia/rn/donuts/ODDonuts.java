/*
 * Builds and drives a React Native native view of the name "ODDonuts": it inflates a
 * RelativeLayout holding views tagged foregroundGauge, backgroundGauge, gauge and image, and reads
 * a JSON string from the "configuration" prop. setConfiguration checks the mandatory keys, applies
 * the background color and posts animateAfterDelay on the root view after a delay in seconds. That
 * method calls initializeGauge, then animateGauge or animateGaugeStep, then animateImage or
 * animateImageStep, and these post their work through the captured activity to gaugeAnimation and
 * imageAnimation. Parse and validation results go into manager fields, foundError and errorString.
 * The value-change delegates set in addEventEmitters read these fields and send the error text as
 * onValueChangeEvent. Image touches become onTapEvent.
 */
package com.prirenia.rn.donuts;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.jalraro.holocircularprogressbar.BackgroundCircularProgressBar;
import com.jalraro.holocircularprogressbar.CDDonuts;
import com.jalraro.holocircularprogressbar.CircularProgressImage;
import com.jalraro.holocircularprogressbar.CircularProgressImageDelegate;
import com.jalraro.holocircularprogressbar.ForegroundCircularProgressBar;
import com.jalraro.holocircularprogressbar.HoloCircularProgressBarDelegate;

import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One manager object holds the gauge references, flags and animator as fields, so each
 * setConfiguration call overwrites what the delegates and the posted animations read later.
 */
public class ODDonuts extends ViewGroupManager<RelativeLayout> {

    /**
     * Returned by getName. JavaScript finds this native view component by this name.
     */
    private static final String REACT_CLASS = "ODDonuts";
    /**
     * Used as the event name when dispatching and as its bubbled registration name in
     * getExportedCustomBubblingEventTypeConstants, so the JavaScript handler prop must have this
     * same name.
     */
    private static final String REACT_EVENT_ON_TAP = "onTapEvent";
    private static final String REACT_EVENT_ON_VALUE_CHANGE = "onValueChangeEvent";

    private Context context;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * setConfiguration rebinds all three from the view it receives. They are also the first three
     * entries of the array that every helper indexes.
     */
    private CDDonuts gauge;
    private BackgroundCircularProgressBar backgroundGauge;
    private ForegroundCircularProgressBar foregroundGauge;
    /**
     * Holds only the animator created last. gaugeAnimation and imageAnimation both assign it, so
     * earlier animators are no longer referenced here once a new one starts.
     */
    private ObjectAnimator mProgressBarAnimator;
    /**
     * The activity present when the view was created. Every UI update from the animation helpers
     * goes through its runOnUiThread.
     */
    private Activity activityContext;
    private Animation mAlphaAnimation;
    /**
     * True only when startAngle is absent and startAngleDegrees is present. initializeGauge then
     * uses the integer degree setter, and the image helpers skip setting a start position.
     */
    private boolean useCustomStartAngle;
    private boolean useCustomEndAngle;
    /**
     * Read by both value-change delegates in addEventEmitters. While it is true, each progress
     * change reported by a bar sends errorString to JavaScript.
     */
    private boolean foundError;
    private String errorString;
    private ThemedReactContext reactContext;
    private int initialXPosition = 0;
    private int initialYPosition = 0;
    private int finalXPosition = 0;
    private int finalYPosition = 0;

    @Override
    public RelativeLayout createViewInstance(ThemedReactContext reactContext) {
        this.context = reactContext.getApplicationContext();
        // The current activity is captured here once, at creation. The animation helpers use it
        // later for runOnUiThread.
        this.activityContext = reactContext.getCurrentActivity();
        // This element will be our root view
        // save the root react context

        this.reactContext = reactContext;

        LayoutInflater layoutInflater = LayoutInflater.from(reactContext);
        // Passing a null root with attachToRoot false returns the layout's own root view. The cast
        // requires that root to be a RelativeLayout, or a ClassCastException is thrown.
        return (RelativeLayout) layoutInflater.inflate(R.layout.circular_progress_view_layout, null, false);
    }

    /**
     * The view React passes is the RelativeLayout returned by createViewInstance. The prop value
     * is the raw JSON text, and all later work is parsed from it.
     */
    @ReactProp(name = "configuration")
    public void setConfiguration(View bgVw, String gaugesJSONObject) {

        try {

            JSONObject obj;
            // foundError is reset before parsing. Malformed JSON sets it in the catch below, with
            // the parse error as the text of the error event.
            foundError = false;
            // Each missing key below appends its name and a space, and the sentence ends with "are
            // mandatory". Example: with only ringWidth and delay missing, the text is "Error:
            // ringWidth delay are mandatory". The text is built on every call but is only sent
            // while foundError is true.
            errorString = new String("Error: ");
            useCustomStartAngle = false;
            useCustomEndAngle = false;

            // The lookups search the given root by tag, so the inflated layout must carry these
            // exact tags. The same tags are read again in addEventEmitters.
            gauge = bgVw.findViewWithTag("gauge");
            backgroundGauge = bgVw.findViewWithTag("backgroundGauge");
            foregroundGauge = bgVw.findViewWithTag("foregroundGauge");

            CircularProgressImage image = bgVw.findViewWithTag("image");

            // Fixes the index scheme used by every helper: 0 is the foreground bar, 1 the
            // background bar and 2 the gauge view. Both index + 2 from 0 and index + 1 from 1
            // reach the gauge view at 2.
            final CDDonuts[] circularGaugeViewArray = {foregroundGauge, backgroundGauge, gauge};
            // The org.json constructor throws JSONException on malformed text. The catch at the
            // end turns that into the error message.
            obj = new JSONObject(gaugesJSONObject);

            // VALIDATE IF JSON IS WELL CONFIGURED
            if (!obj.has("gauges")) {
                errorString += "gauges ";
                foundError = true;
            }

            if (!obj.has("ringWidth")) {
                errorString += "ringWidth ";
                foundError = true;
            }

            // Either form of the start angle is accepted. When both keys are present, the named
            // startAngle wins, because the custom flag is set only when startAngle is absent. The
            // end angle below follows the same rule.
            if (!obj.has("startAngle") && (!obj.has("startAngleDegrees"))) {
                errorString += "startAngle & startAngleDegrees ";
                foundError = true;
            } else if (!obj.has("startAngle")){
                useCustomStartAngle = true;
            }

            if (!obj.has("endAngle") && (!obj.has("endAngleDegrees"))) {
                errorString += "endAngle & endAngleDegrees ";
                foundError = true;
            } else if (!obj.has("endAngle")){
                useCustomEndAngle = true;
            }

            if (!obj.has("clockwise")) {
                errorString += "clockwise ";
                foundError = true;
            }

            if (!obj.has("progressTime")) {
                errorString += "progressTime ";
                foundError = true;
            }

            if (!obj.has("startingDelay")) {
                errorString += "startingDelay ";
                foundError = true;
            }

            if (!obj.has("delay")) {
                errorString += "delay ";
                foundError = true;
            }

            if (!obj.has("backgroundColor")) {
                errorString += "backgroundColor ";
                foundError = true;
            }

            if (!obj.has("gaugeClickActivated")) {
                errorString += "gaugeClickActivated ";
                foundError = true;
            }

            errorString += "are mandatory";

            if (!foundError) {

                // Color.parseColor accepts #RRGGBB, #AARRGGBB and the named colors it knows. The
                // key is known to exist here, since validation passed.
                if (obj.has("backgroundColor")) {
                    bgVw.setBackgroundColor(Color.parseColor(obj.getString("backgroundColor")));
                }

                // With zero or one entry in gauges, only the foreground ring is used, so the
                // background ring is hidden from the start.
                if(obj.getJSONArray("gauges").length() <= 1){
                    backgroundGauge.setVisibility(View.INVISIBLE);
                }

                // When both bars already hold non-zero progress, as an earlier configuration
                // leaves them, the shorter "delay" is used. Otherwise "startingDelay" is used.
                // Both are whole seconds, so a delay of 2 posts the run after 2000 ms. The delay
                // value is read now, when the runnable is posted, not when it runs.
                if (circularProgressBar(circularGaugeViewArray, 0).getProgress() != 0 &&
                        circularProgressBar(circularGaugeViewArray, 1).getProgress() != 0) {
                    bgVw.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateAfterDelay(circularGaugeViewArray, image, obj);
                        }
                    }, (obj.getInt("delay")) * 1000);
                } else {
                    bgVw.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateAfterDelay(circularGaugeViewArray, image, obj);
                        }
                    }, (obj.getInt("startingDelay")) * 1000);
                }

            } else {
                // SET DEFAULT COLOR FOR THE GAUGE
                circularProgressBar(circularGaugeViewArray, 2).setBackgroundStrokeColor(Color.parseColor("#E5E5E5"));
            }

        } catch (JSONException e) {
            // The raw input and the exception text are both put into the message that the
            // value-change delegates send back.
            errorString = "Could not parse malformed JSON: \"" + gaugesJSONObject + "  \"" + e + "\"";
            foundError = true;
        }
    }

    /**
     * Runs on the UI thread because View.postDelayed posts it there. With two gauges, the
     * background entry (index 1) is set up and animated before the foreground entry (index 0), and
     * the image follows gauge 1. With one gauge, only index 0 is used.
     */
    private void animateAfterDelay(final CDDonuts[] circularGaugeViewArray, final CircularProgressImage image, final JSONObject obj) {
        try {
            if (obj.getJSONArray("gauges") != null) {
                if (obj.getJSONArray("gauges").length() > 1) {
                    initializeGauge(circularGaugeViewArray, 1, obj);
                    initializeGauge(circularGaugeViewArray, 0, obj);

                    // The presence of progressStep in a gauge entry picks the stepped variant.
                    // That variant targets startingProgress plus the step, capped at
                    // endingProgress, instead of startingProgress itself.
                    if(obj.getJSONArray("gauges").getJSONObject(1).has("progressStep")){
                        animateGaugeStep(circularGaugeViewArray, 1, obj);
                    } else {
                        animateGauge(circularGaugeViewArray, 1, obj);
                    }

                    if(obj.getJSONArray("gauges").getJSONObject(0).has("progressStep")){
                        animateGaugeStep(circularGaugeViewArray, 0, obj);
                    } else {
                        animateGauge(circularGaugeViewArray, 0, obj);
                    }

                    if (obj.getJSONArray("gauges").getJSONObject(1).has("progressStep")){
                        animateImageStep(circularGaugeViewArray, image, 1, obj);
                    } else {
                        animateImage(circularGaugeViewArray, image, 1, obj);
                    }
                } else {
                    initializeGauge(circularGaugeViewArray, 0, obj);

                    if(obj.getJSONArray("gauges").getJSONObject(0).has("progressStep")) {
                        animateGaugeStep(circularGaugeViewArray, 0, obj);
                    } else {
                        animateGauge(circularGaugeViewArray, 0, obj);
                    }

                    // In org.json, getString throws when "image" is absent, so with no image key
                    // the catch below ends this method. The gauge animation posted just before
                    // still runs, and the image view is left unchanged.
                    if (obj.getJSONArray("gauges").getJSONObject(0).has("progressStep") && obj.getString("image") != null) {
                        animateImageStep(circularGaugeViewArray, image, 0, obj);
                    } else {
                        if (obj.getString("image") != null)
                            animateImage(circularGaugeViewArray, image, 0, obj);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the shared ring settings from the top-level JSON to one bar: direction, width, a
     * fixed 0 to 100 range, start and end positions, and click handling. For index 0, it also
     * colors the gauge view's background stroke.
     */
    private void initializeGauge(final CDDonuts[] circularGaugeViewArray, final int index, final JSONObject obj) {

        try {

            circularProgressBar(circularGaugeViewArray, index).setClockwise(obj.getBoolean("clockwise"));
            circularProgressBar(circularGaugeViewArray, index).setCircleWidth(obj.getInt("ringWidth"));
            circularProgressBar(circularGaugeViewArray, index).setCircleStrokeWidth(obj.getInt("ringWidth"));
            // The range is fixed at 0 to 100, which matches the JSON progress values. The
            // animation helpers divide these by 100 to get the float target.
            circularProgressBar(circularGaugeViewArray, index).setMinimumValue(0);
            circularProgressBar(circularGaugeViewArray, index).setMaximumValue(100);
            if(!useCustomStartAngle){
                circularProgressBar(circularGaugeViewArray, index).setStartPosition(obj.getString("startAngle"));
            } else {
                circularProgressBar(circularGaugeViewArray, index).setCustomStartAngle(obj.getInt("startAngleDegrees"));
            }
            if(!useCustomEndAngle){
                circularProgressBar(circularGaugeViewArray, index).setEndPosition(obj.getString("endAngle"));
            } else {
                circularProgressBar(circularGaugeViewArray, index).setCustomEndAngle(obj.getInt("endAngleDegrees"));
            }

            circularProgressBar(circularGaugeViewArray, index).setGaugeClickActivated(obj.getBoolean("gaugeClickActivated"));

            // A Thread object is used here only as a Runnable and is never started. runOnUiThread
            // calls run directly when already on the UI thread, which is the case when called from
            // the posted animateAfterDelay.
            activityContext.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    if (index == 0){
                        try {
                            // With two gauges, the background stroke of the gauge view takes the
                            // first backgroundColors entry of gauges[1], otherwise of gauges[0].
                            // This work is done only in the index 0 call, which comes last in the
                            // two-gauge path.
                            if(obj.getJSONArray("gauges").length() > 1){
                                String startColor = obj.getJSONArray("gauges").getJSONObject(index + 1).getJSONArray("backgroundColors").getString(0);
                                circularProgressBar(circularGaugeViewArray, index + 2).setBackgroundStrokeColor(Color.parseColor(startColor));
                            } else {
                                String startColor = obj.getJSONArray("gauges").getJSONObject(index).getJSONArray("backgroundColors").getString(0);
                                circularProgressBar(circularGaugeViewArray, index + 2).setBackgroundStrokeColor(Color.parseColor(startColor));
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }));

            // Redraws the foreground bar and the gauge view after the foreground is configured. In
            // the two-gauge path, this is the second initializeGauge call.
            if (index == 0) {
                circularProgressBar(circularGaugeViewArray, index).invalidate();
                circularProgressBar(circularGaugeViewArray, index + 2).invalidate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates one bar to its startingProgress. Example: startingProgress 75 and progressTime 2
     * give a target of 0.75 over 2000 ms.
     */
    private void animateGauge(final CDDonuts[] circularGaugeViewArray, final int index, final JSONObject obj) {

        activityContext.runOnUiThread(new Thread(new Runnable() {

            public void run() {
                try {
                    int startingProgress = obj.getJSONArray("gauges").getJSONObject(index).getInt("startingProgress");

                    // Every call sets the visibility of both bars. In the two-gauge path, index 0
                    // runs after index 1, so the foreground's startingProgress decides the final
                    // visibility, and a value of 0 hides both bars.
                    if (startingProgress == 0) {
                        circularProgressBar(circularGaugeViewArray, 0).setVisibility(View.INVISIBLE);
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.INVISIBLE);
                    } else {
                        circularProgressBar(circularGaugeViewArray, 0).setVisibility(View.VISIBLE);
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.VISIBLE);
                    }

                    // A single gauge keeps the background bar hidden even when startingProgress is
                    // non-zero.
                    if (obj.getJSONArray("gauges").length() <= 1) {
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.INVISIBLE);
                    }

                    gaugeAnimation(circularProgressBar(circularGaugeViewArray, index), obj, circularGaugeViewArray, index, null, (startingProgress/100f), obj.getInt("progressTime")*1000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));

        // Both branches end at index 2, so each call redraws the bar it animated and the gauge
        // view.
        circularProgressBar(circularGaugeViewArray, index).invalidate();

        if (index == 0) {
            circularProgressBar(circularGaugeViewArray, index + 2).invalidate();
        } else {
            circularProgressBar(circularGaugeViewArray, index + 1).invalidate();
        }
    }

    /**
     * Same visibility rules as animateGauge. It differs only in the target, which is worked out
     * from progressStep and endingProgress as described below.
     */
    private void animateGaugeStep(final CDDonuts[] circularGaugeViewArray, final int index, final JSONObject obj) {

        activityContext.runOnUiThread(new Thread(new Runnable() {

            public void run() {
                try {
                    int startingProgress = obj.getJSONArray("gauges").getJSONObject(index).getInt("startingProgress");

                    if (startingProgress == 0) {
                        circularProgressBar(circularGaugeViewArray, 0).setVisibility(View.INVISIBLE);
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.INVISIBLE);
                    } else {
                        circularProgressBar(circularGaugeViewArray, 0).setVisibility(View.VISIBLE);
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.VISIBLE);
                    }

                    if (obj.getJSONArray("gauges").length() <= 1) {
                        circularProgressBar(circularGaugeViewArray, 1).setVisibility(View.INVISIBLE);
                    }

                    // If the step would pass endingProgress, the bar goes to endingProgress;
                    // otherwise it goes to startingProgress plus the step, as the image does.
                    // Example: start 40, step 30, end 60 gives 0.60; start 40, step 10, end 60
                    // gives 0.50.
                    if (startingProgress + obj.getJSONArray("gauges").getJSONObject(index).getInt("progressStep") > obj.getJSONArray("gauges").getJSONObject(index).getInt("endingProgress")){
                        gaugeAnimation(circularProgressBar(circularGaugeViewArray, index), obj, circularGaugeViewArray, index, null, (obj.getJSONArray("gauges").getJSONObject(index).getInt("endingProgress")/100f), obj.getInt("progressTime")*1000);
                    } else {
                        gaugeAnimation(circularProgressBar(circularGaugeViewArray, index), obj, circularGaugeViewArray, index, null, ((startingProgress + obj.getJSONArray("gauges").getJSONObject(index).getInt("progressStep"))/100f), obj.getInt("progressTime")*1000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));

        circularProgressBar(circularGaugeViewArray, index).invalidate();

        if (index == 0) {
            circularProgressBar(circularGaugeViewArray, index + 2).invalidate();
        } else {
            circularProgressBar(circularGaugeViewArray, index + 1).invalidate();
        }
    }

    private void animateImage(final CDDonuts[] circularGaugeViewArray, final CircularProgressImage image, final int index, final JSONObject obj) {
        try {
            // A starting progress of 0 removes the image from layout (GONE) instead of animating
            // it. This matches the bars, which are hidden at 0.
            int progress = obj.getJSONArray("gauges").getJSONObject(index).getInt("startingProgress");

            if(progress != 0 && obj.getString("image") != null){
                // The image takes its circle bounds and paint from the gauge view at index 2 in
                // both branches, so it is placed on the same circle the rings use. This runs
                // before the second post below, which starts the motion.
                activityContext.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        if (index == 0) {
                            image.mCircleBounds = circularProgressBar(circularGaugeViewArray, index + 2).mCircleBounds;
                            image.mProgressPaint = circularProgressBar(circularGaugeViewArray, index + 2).mBackgroundColorPaint;
                        } else {
                            image.mCircleBounds = circularProgressBar(circularGaugeViewArray, index + 1).mCircleBounds;
                            image.mProgressPaint = circularProgressBar(circularGaugeViewArray, index + 1).mBackgroundColorPaint;
                        }

                        try {
                            // The image is sized as a square whose side equals ringWidth, so it
                            // fits within the ring's thickness.
                            image.setInformationImageWidth(obj.getInt("ringWidth"));
                            image.setInformationImageHeight(obj.getInt("ringWidth"));

                            image.setImageType(obj.getString("image"));

                            // Positions are set on the image only for named angles. With degree
                            // angles, the image's own position settings are left as they were.
                            if(!useCustomStartAngle){
                                image.setStartPosition(obj.getString("startAngle"));
                            }

                            if(!useCustomEndAngle){
                                image.setEndPosition(obj.getString("endAngle"));
                            }

                            image.setGaugeClickActivated(obj.getBoolean("gaugeClickActivated"));
                            image.setClockwise(obj.getBoolean("clockwise"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }));

                activityContext.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The image's duration is one second longer than the ring's. Example:
                            // progressTime 2 gives 3000 ms for the image against 2000 ms for the
                            // bar.
                            imageAnimation(image, null, (progress/100f), (obj.getInt("progressTime") + 1)*1000);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }));
            } else {
                image.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void animateImageStep(final CDDonuts[] circularGaugeViewArray, final CircularProgressImage image, final int index, final JSONObject obj) {
        try {
            int progress = obj.getJSONArray("gauges").getJSONObject(index).getInt("startingProgress");
            // The stepped target before capping. Example: startingProgress 50 and progressStep 20
            // give 70.
            final int newProgress = progress + obj.getJSONArray("gauges").getJSONObject(index).getInt("progressStep");

            // The image is removed from layout when either the starting or the stepped progress is
            // 0.
            if(obj.getString("image") != null && progress != 0 && newProgress != 0){
                activityContext.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        if (index == 0) {
                            image.mCircleBounds = circularProgressBar(circularGaugeViewArray, index + 2).mCircleBounds;
                            image.mProgressPaint = circularProgressBar(circularGaugeViewArray, index + 2).mBackgroundColorPaint;
                        } else {
                            image.mCircleBounds = circularProgressBar(circularGaugeViewArray, index + 1).mCircleBounds;
                            image.mProgressPaint = circularProgressBar(circularGaugeViewArray, index + 1).mBackgroundColorPaint;
                        }

                        try {
                            image.setInformationImageWidth(obj.getInt("ringWidth"));
                            image.setInformationImageHeight(obj.getInt("ringWidth"));

                            image.setImageType(obj.getString("image"));

                            if(!useCustomStartAngle){
                                image.setStartPosition(obj.getString("startAngle"));
                            }

                            if(!useCustomEndAngle){
                                image.setEndPosition(obj.getString("endAngle"));
                            }

                            image.setGaugeClickActivated(obj.getBoolean("gaugeClickActivated"));
                            image.setClockwise(obj.getBoolean("clockwise"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }));

                activityContext.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Capped at endingProgress, just as animateGaugeStep caps the bar.
                            // Example: start 50, step 20 and end 100 give 0.70, while an end of 60
                            // gives 0.60.
                            if (newProgress > obj.getJSONArray("gauges").getJSONObject(index).getInt("endingProgress")){
                                imageAnimation(image, null, (obj.getJSONArray("gauges").getJSONObject(index).getInt("endingProgress")/100f), (obj.getInt("progressTime") + 1)*1000);
                            } else {
                                imageAnimation(image, null, (newProgress/100f), (obj.getInt("progressTime") + 1)*1000);
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }));
            } else {
                image.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain array lookup. Any index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    private CDDonuts circularProgressBar(CDDonuts[] progressBars, int index) {
        return progressBars[index];
    }

    @Override
    public void onDropViewInstance(RelativeLayout view) {
        super.onDropViewInstance(view);
    }

    /**
     * Wires delegates on the views found by tag in the given view: image touches become tap
     * events, and the two bars' value changes become error reports.
     */
    @Override
    public void addEventEmitters(final ThemedReactContext reactContext, final RelativeLayout view) {

        CircularProgressImage image = (CircularProgressImage) view.findViewWithTag("image");

        image.setDelegate(new CircularProgressImageDelegate() {
            @Override
            public void informationImageIsTouched(boolean isInformation) {
                // The delegate's flag chooses between an "information" and a "gauge" source. Both
                // are sent as onTapEvent with a fixed text value.
                if (isInformation) {
                    WritableMap event = buildEvent("information", REACT_EVENT_ON_TAP, "information clicked");
                    forwardEvent(reactContext, view, event, REACT_EVENT_ON_TAP);
                } else {
                    WritableMap event = buildEvent("gauge", REACT_EVENT_ON_TAP, "gauge clicked");
                    forwardEvent(reactContext, view, event, REACT_EVENT_ON_TAP);
                }
            }
        });

        ForegroundCircularProgressBar foregroundGaugeView = (ForegroundCircularProgressBar) view.findViewWithTag("foregroundGauge");

        foregroundGaugeView.setDelegate(new HoloCircularProgressBarDelegate() {
            @Override
            public void gaugeValueChanged(int value) {
                // ERROR MANAGEMENT
                if (foundError) {
                    WritableMap event = buildEvent("value", REACT_EVENT_ON_VALUE_CHANGE, "" + errorString);
                    forwardEvent(reactContext, view, event, REACT_EVENT_ON_VALUE_CHANGE);
                }
            }
        });

        BackgroundCircularProgressBar backgroundGaugeView = (BackgroundCircularProgressBar) view.findViewWithTag("backgroundGauge");

        backgroundGaugeView.setDelegate(new HoloCircularProgressBarDelegate() {
            @Override
            public void gaugeValueChanged(int value) {
                // ERROR MANAGEMENT
                if (foundError) {
                    WritableMap event = buildEvent("value", REACT_EVENT_ON_VALUE_CHANGE, "" + errorString);
                    forwardEvent(reactContext, view, event, REACT_EVENT_ON_VALUE_CHANGE);
                }
            }
        });
    }

    @Override
    public
    @Nullable
    Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Maps each event name to a bubbled registration name equal to itself, so the JavaScript
        // props onTapEvent and onValueChangeEvent receive these events.
        return MapBuilder.<String, Object>builder()
                .put(
                        REACT_EVENT_ON_TAP,
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", REACT_EVENT_ON_TAP)))
                .put(
                        REACT_EVENT_ON_VALUE_CHANGE,
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", REACT_EVENT_ON_VALUE_CHANGE)))
                .build();
    }

    /**
     * Every event carries three strings: the source under "view", the event name under "method"
     * and the payload under "value".
     */
    private WritableMap buildEvent(String view, String method, String value) {
        WritableMap event = Arguments.createMap();
        event.putString("view", view);
        event.putString("method", method);
        event.putString("value", value);

        return event;
    }

    private void forwardEvent(final ThemedReactContext context, final View view, final WritableMap eventData, String eventName) {
        // The two branches differ only in the name the event reports. Any other eventName matches
        // neither branch, and nothing is dispatched.
        if (eventName.equals(REACT_EVENT_ON_TAP)) {
            context
                    .getNativeModule(UIManagerModule.class)
                    .getEventDispatcher()
                    .dispatchEvent(new Event(view.getId()) {
                        @Override
                        public void dispatch(RCTEventEmitter rctEventEmitter) {
                            // getViewTag returns the id passed to the Event constructor, which is
                            // the view id taken above.
                            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
                        }

                        @Override
                        public String getEventName() {
                            return REACT_EVENT_ON_TAP;
                        }
                    });
        } else if (eventName.equals(REACT_EVENT_ON_VALUE_CHANGE)) {
            context
                    .getNativeModule(UIManagerModule.class)
                    .getEventDispatcher()
                    .dispatchEvent(new Event(view.getId()) {
                        @Override
                        public void dispatch(RCTEventEmitter rctEventEmitter) {
                            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
                        }

                        @Override
                        public String getEventName() {
                            return REACT_EVENT_ON_VALUE_CHANGE;
                        }
                    });
        }
    }

    /**
     * Animates a bar's "progress" property from its current value to the target. With a single
     * value, ObjectAnimator reads the start from the getter and calls setProgress by reflection,
     * and the lint suppression covers that unchecked binding. Callers in this class always pass a
     * null listener.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private void gaugeAnimation(final CDDonuts progressBar, final JSONObject obj, final CDDonuts[] circularGaugeViewArray, final int index, final Animator.AnimatorListener listener, final float progress, int duration) {
        mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Sets the exact target once the animation ends, so the bar finishes at the target
                // value whatever the last frame's value was.
                progressBar.setProgress(progress);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {

            }
        });

        if (listener != null) {
            mProgressBarAnimator.addListener(listener);
        }
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                // The bar gets the frame's value at once. The gradient update is posted separately
                // below.
                progressBar.setProgress((Float) animation.getAnimatedValue());

                activityContext.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (obj.getBoolean("clockwise")) {
                                // The gradient's middle stop runs just ahead of the current
                                // progress. Example: an animated value of 0.5 gives stops {0,
                                // 0.53, 0}.
                                float[] gradientActualSpot = {0f, (Float) animation.getAnimatedValue() + 0.03f, 0f};

                                circularProgressBar(circularGaugeViewArray, index).setGradientLocations(gradientActualSpot);

                                try {
                                    JSONArray colorsStringArray = obj.getJSONArray("gauges").getJSONObject(index).getJSONArray("foregroundColors");
                                    // foregroundColors needs at least two entries. The gradient is
                                    // first, second, first. When an entry is missing, get throws,
                                    // the gradient is left unchanged, and the bar is still
                                    // invalidated.
                                    String colorString = "" + colorsStringArray.get(0);
                                    String colorString2 = "" + colorsStringArray.get(1);

                                    final int[] colors = {Color.parseColor(colorString), Color.parseColor(colorString2), Color.parseColor(colorString)};

                                    circularProgressBar(circularGaugeViewArray, index).setProgressForegroundGradient(colors);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                circularProgressBar(circularGaugeViewArray, index).invalidate();
                            }

                            // The counter-clockwise case builds the same stops and colors but
                            // applies them with the inverse gradient setter.
                            if (!obj.getBoolean("clockwise")) {
                                float[] gradientActualSpot = {0f, (Float) animation.getAnimatedValue() + 0.03f, 0f};

                                circularProgressBar(circularGaugeViewArray, index).setGradientLocations(gradientActualSpot);

                                try {
                                    JSONArray colorsStringArray = obj.getJSONArray("gauges").getJSONObject(index).getJSONArray("foregroundColors");
                                    String colorString = "" + colorsStringArray.get(0);
                                    String colorString2 = "" + colorsStringArray.get(1);

                                    final int[] colors = {Color.parseColor(colorString), Color.parseColor(colorString2), Color.parseColor(colorString)};

                                    circularProgressBar(circularGaugeViewArray, index).setProgressForegroundGradientInverse(colors);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                circularProgressBar(circularGaugeViewArray, index).invalidate();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }
        });

        // The marker is set to the target before the animation starts, so it shows the destination
        // while the bar moves toward it.
        progressBar.setMarkerProgress(progress);
        mProgressBarAnimator.start();
    }

    /**
     * Animates the image's "progress" the same way as gaugeAnimation, by reflection from the
     * current value to the target. Callers here always pass a null listener.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private void imageAnimation(final CircularProgressImage circularProgressImage, final Animator.AnimatorListener listener, final float progress, int duration) {

        mProgressBarAnimator = ObjectAnimator.ofFloat(circularProgressImage, "progress", progress);
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // At the end, the image is set to the exact target and made visible again. Until
                // then, each frame keeps it hidden.
                circularProgressImage.setProgress(progress);
                circularProgressImage.setVisibility(View.VISIBLE);
                circularProgressImage.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
                // At the start, progress is set to the target right away, and the image's own
                // start hook is called.
                circularProgressImage.setProgress(progress);
                circularProgressImage.onAnimationStart();
            }
        });

        if (listener != null) {
            mProgressBarAnimator.addListener(listener);
        }

        // reverse on an animator that is not running starts it from the end and plays it
        // backwards. The start call below then runs it forward again, now with the update listener
        // attached.
        mProgressBarAnimator.reverse();
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                circularProgressImage.setProgress((Float) animation.getAnimatedValue());
                circularProgressImage.invalidate();
                // Every frame hides the image, so it is only seen once onAnimationEnd makes it
                // visible at the target position.
                circularProgressImage.setVisibility(View.INVISIBLE);
            }
        });

        mProgressBarAnimator.start();
    }
}
