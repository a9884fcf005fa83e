/*
 * Draws a circular progress gauge as one stroked, round-capped arc inside a square view. onMeasure
 * sizes the view to a square, places mCircleBounds around the origin and stores the translation
 * that onDraw applies, so the arc is centered and shifted by the gravity insets. Progress is kept
 * as a fraction in mProgress plus an overdraw flag, and onDraw turns it into a sweep: from the
 * start angle when clockwise, or backward from the end angle when counter-clockwise. Colors and
 * gradients live on two Paint objects: the color setters replace those objects and the gradient
 * setters add shaders to them, so the order of calls matters. Progress and both colors are saved
 * in a Bundle that wraps the superclass state.
 */
package com.jalraro.holocircularprogressbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.prirenia.rn.donuts.R;

public class BackgroundCircularProgressBar extends CDDonuts {

    /**
     * Keys for the Bundle built by onSaveInstanceState and read by onRestoreInstanceState; the
     * superclass state is nested under this first key.
     */
    private static final String S_INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String S_INSTANCE_STATE_PROGRESS = "progress";
    private static final String S_INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";

    private static final String S_INSTANCE_STATE_BACKGROUND_COLOR = "background_color";
    private static final String S_INSTANCE_STATE_PROGRESS_FOREGROUND_COLOR = "progress_foreground_color";
    /**
     * Shared by both paints through initializeRoundCap, which applies it again on every draw.
     */
    private CornerPathEffect  cornerPathEffect = new CornerPathEffect(50.0f);
 
    /**
     * Stroke width in pixels; onMeasure subtracts half of it from the radius so the whole stroke
     * stays inside the square.
     */
    private int mCircleStrokeWidth = 30;
    /**
     * Read by computeInsets to decide where the square circle sits when the view has spare width
     * or height.
     */
    private int mGravity = Gravity.CENTER;
    private int mHorizontalInset = 0;
    /**
     * True only while the constructor runs, so setProgress skips invalidate until construction is
     * over.
     */
    private boolean mIsInitializing = true;
    private float mMarkerProgress = 0.0f;
    /**
     * Set by setProgress for values of 1 or more, except exactly 1; onDraw then adds a full turn
     * to the sweep.
     */
    private boolean mOverrdraw = false;
    /**
     * Fraction of the gauge to draw; setProgress reduces it to the remainder below 1, except that
     * exactly 1 is kept.
     */
    private float mProgress = 0.0f;
    
    private int mCircleWidth = 300;
    private int mCircleHeight = 300;
    private int mValue = 0;
    private int mMinimumValue = 0;
    private int mMaximumValue = 100;
    /**
     * Used by startAngle() and endAngle() unless a custom angle was set; no method here clears the
     * custom flags once they are set.
     */
    private CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.top;
    private CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.top;
    private String mStartPosition = "top";
    private String mEndPosition = "top";
    private int customStartAngle = 0;
    private int customEndAngle = 0;
    private boolean useCustomStartAngle = false;
    private boolean useCustomEndAngle = false;
    private int mVerticalInset = 0;
    /**
     * Chooses the draw direction in onDraw, and also decides which of the start or end fields the
     * position setters write.
     */
    public boolean mClockwise = true;
    private boolean mGaugeClickActivated = false;
    private boolean mNeedsToCreateBackgroundCircle = false;
    /**
     * Circle rectangle centered on the origin, filled in by onMeasure; onDraw translates the
     * canvas so that the origin lands on the circle's center.
     */
    public RectF mCircleBounds = new RectF();
    public Paint mBackgroundColorPaint = new Paint();
    public Paint mProgressForegroundColorPaint = new Paint();

    public Path mPath;

    /**
     * The background color of the progress bar.
     */
    private int mBackgroundColor;
    /**
     * The background color gradient of the progress bar.
     */
    private SweepGradient mBackgroundGradient;
    /**
     * The array of background stroke colors. Required for gradient use.
     */
    private int[] mBackgroundStrokeColors;
    private HoloCircularProgressBarDelegate mDelegate;
    private float[] mGradientLocations;
    /**
     * The progress foreground color of the progress bar.
     */
    private int mProgressForegroundColor;

    /**
     * The color gradient of the progress foreground.
     */
    private SweepGradient mProgressForegroundGradient;
    private int[] mProgressForegroundColors;
    /**
     * Offsets applied at the start of onDraw: half the square size plus the gravity inset, so a
     * 300 px square with an inset of 50 gives 200 on X.
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;

    /**
     * Both colors default to white, and mIsInitializing is cleared only after that, so no
     * invalidate happens during construction.
     */
    public BackgroundCircularProgressBar(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar, 0, 0).recycle();

        setProgressForegroundColor(Color.WHITE);
        setBackgroundStrokeColor(Color.WHITE);

        mIsInitializing = false;
    }
    
    /**
     * startAngle() uses the value at once, but getCurrentRotation uses it only when a custom end
     * angle is also set; no redraw is requested here.
     */
    @Override
    public void setCustomStartAngle(final int startAngle) {
       useCustomStartAngle = true;
       customStartAngle = startAngle;
    }

    @Override
    public void setCustomEndAngle(final int endAngle) {
        useCustomEndAngle = true;
        customEndAngle = endAngle;
    }

    /**
     * Angle in degrees where a clockwise arc begins: the custom value if one was set, otherwise
     * the enum's value.
     */
    private float startAngle() {
        if(useCustomStartAngle)
        {
            return customStartAngle;
        }
        return mStartAnglePosition.getValue();
    }

    /**
     * Angle where a counter-clockwise arc begins, since onDraw starts that arc here and sweeps a
     * negative angle.
     */
    private float endAngle() {
        if(useCustomEndAngle)
        {
            return customEndAngle;
        }
        return mEndAnglePosition.getValue();
    }

    public BackgroundCircularProgressBar(final Context context) {
        // Null attributes reach the three-argument constructor through the two-argument one, which
        // adds the default style attribute.
        this(context, null);
    }

    public BackgroundCircularProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    @Override
    public void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // After this shift, (0,0) is the circle center that mCircleBounds assumes.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

        // Applied again on every draw because the color setters replace these Paint objects with
        // new ones that lack round caps and the corner effect.
        mBackgroundColorPaint = initializeRoundCap(mBackgroundColorPaint);
        mProgressForegroundColorPaint = initializeRoundCap(mProgressForegroundColorPaint);
        // A new path on each draw, so arcs from earlier frames are not carried over.
        this.mPath = new Path();

        double currentRotation = getCurrentRotation();
        if(!mClockwise) {
            // Counter-clockwise case: with progress 0.25 and no custom angles the sweep is -90
            // degrees, and with overdraw it is -450, one full turn plus the remainder.
            mPath.addArc(mCircleBounds, endAngle(),( mOverrdraw ? (float) -360.0 - (float) currentRotation : (float)-currentRotation));
            mProgressForegroundColorPaint.clearShadowLayer();
            canvas.drawPath(mPath,mProgressForegroundColorPaint);
        }
        else {
            // Clockwise case: progress 1.25 is stored as 0.25 with overdraw set, so the sweep is
            // 360 + 90 = 450 degrees.
            mPath.addArc(mCircleBounds, startAngle(),(mOverrdraw ? 360f + (float)currentRotation : (float)currentRotation));
            mProgressForegroundColorPaint.clearShadowLayer();
            canvas.drawPath(mPath,mProgressForegroundColorPaint);
        }

        canvas.save();

        // A zero rotation reports 0 to the delegate on every draw. This includes progress 2.0,
        // which is stored as 0 with overdraw set, so the path still covers a full turn.
        if(currentRotation == 0) {
            this.gaugeValueChanged(0);
        }

    }

    /**
     * Changes the paint in place and returns the same object, so the callers' reassignments keep
     * the same reference.
     */
    private Paint initializeRoundCap(Paint paint){
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(this.cornerPathEffect);
        paint.setAntiAlias(true);
        return paint;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and returns the suggested
        // minimum plus padding only for UNSPECIFIED.
        int height = View.getDefaultSize(getSuggestedMinimumHeight() + getPaddingTop()
                + getPaddingBottom(), heightMeasureSpec);
        int width = View.getDefaultSize(getSuggestedMinimumWidth() + getPaddingLeft()
                + getPaddingRight(), widthMeasureSpec);

        // With no height limit the height copies the width. When both sides are limited, the
        // smaller side wins and the excess goes to computeInsets: 400 by 300 gives dx 100, so
        // CENTER gravity makes the horizontal inset 50.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            computeInsets(0, 0);
            height = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            computeInsets(0, 0);
        } else {
            final int min = Math.min(width, height);

            computeInsets(width - min, height - min);

            width = height = min;
        }

        // The view is always square, sized by the computed height
        setMeasuredDimension(height, height);

        // With height 300 and stroke 30, halfSize is 150 and the radius is 135, so the bounds run
        // from -135 to 135 and the outer edge of the stroke touches the square.
        final float halfSize = height * 0.5f;
        final float stroke = mCircleStrokeWidth / 2.0f;
        final float innerCircleRadius = halfSize - stroke;

        mCircleBounds.set(-innerCircleRadius, -innerCircleRadius, innerCircleRadius,
                innerCircleRadius);

        mTranslationOffsetX = halfSize + this.mHorizontalInset;
        mTranslationOffsetY = halfSize + this.mVerticalInset;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {

        // Only a Bundle is unpacked; any other state goes straight to the superclass.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            // setProgress applies its usual reduction and, because construction is over,
            // invalidates the view.
            setProgress(bundle.getFloat(S_INSTANCE_STATE_PROGRESS));
            setMarkerProgress(bundle.getFloat(S_INSTANCE_STATE_MARKER_PROGRESS));

            final int backgroundColor = bundle.getInt(S_INSTANCE_STATE_BACKGROUND_COLOR);
            // Reapplying a color replaces the paint and drops any gradient shader, so an unchanged
            // color leaves the current paint as it is.
            if (backgroundColor != this.mBackgroundColor) {
                this.mBackgroundColor = backgroundColor;
                updateBackgroundColor();
            }

            final int progressForegroundColor =
                    bundle.getInt(S_INSTANCE_STATE_PROGRESS_FOREGROUND_COLOR);
            if (progressForegroundColor != this.mProgressForegroundColor) {
                this.mProgressForegroundColor = progressForegroundColor;
                updateProgressForegroundColor();
            }

            super.onRestoreInstanceState(bundle.getParcelable(S_INSTANCE_STATE_SAVEDSTATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only progress, marker progress and the two colors are written; gradients, angles and
        // direction are not.
        final Bundle bundle = new Bundle();

        bundle.putParcelable(S_INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putFloat(S_INSTANCE_STATE_PROGRESS, this.mProgress);
        bundle.putFloat(S_INSTANCE_STATE_MARKER_PROGRESS, this.mMarkerProgress);
        bundle.putInt(S_INSTANCE_STATE_BACKGROUND_COLOR, this.mBackgroundColor);
        bundle.putInt(S_INSTANCE_STATE_PROGRESS_FOREGROUND_COLOR, this.mProgressForegroundColor);
        return bundle;
    }

    @Override
    public float getMarkerProgress() {
        return this.mMarkerProgress;
    }

    @Override
    public float getProgress() {
        return this.mProgress;
    }

    @Override
    public void setMarkerProgress(final float markerProgress) {
        mMarkerProgress = markerProgress;
    }

    @Override
    public void setProgress(final float progress) {
        // Compares against the reduced value, so calling setProgress(1.25) twice redraws both
        // times, because 1.25 differs from the stored 0.25.
        if (progress == this.mProgress) {
            return;
        }

        // Exactly 1 is kept whole, because 1 % 1 would be 0 and the arc would draw nothing.
        if (progress == 1) {
            mOverrdraw = false;
            this.mProgress = 1;
        } else {
            if (progress >= 1) {
                mOverrdraw = true;
            } else {
                mOverrdraw = false;
            }

            // Java's % keeps the sign of the dividend: 1.75 becomes 0.75 with overdraw, while -0.3
            // stays -0.3 with no overdraw and sweeps the other way in onDraw.
            this.mProgress = progress % 1.0f;
        }


        if (!this.mIsInitializing) {
            invalidate();
        }
    }

    @Override
    public void setCircleWidth(int width) {
        mCircleWidth = width;
    }

    @Override
    public int getCircleWidth(){
        return mCircleWidth;
    }

    @Override
    public void setCircleHeight(int height){
        mCircleHeight = height;
    }

    @Override
    public int getCircleHeight(){
        return mCircleHeight;
    }

    @Override
    public String getStartPosition(){
        return mStartPosition;
    }

    /**
     * When counter-clockwise, the value goes to the end fields, since onDraw starts that arc at
     * endAngle(); call setClockwise first. An unknown string still updates the stored string but
     * leaves the angle enum unchanged, and null throws NullPointerException.
     */
    @Override
    public void setStartPosition(String startPosition){
        if(mClockwise) {
            mStartPosition = startPosition;
            if (startPosition.equals("top")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.top;
            } else if (mStartPosition.equals("right")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.right;
            } else if (mStartPosition.equals("bottom")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.bottom;
            } else if (mStartPosition.equals("left")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.left;
            }
        }else {
            mEndPosition = startPosition;
            if (startPosition.equals("top")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.top;
            } else if (mEndPosition.equals("right")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.right;
            } else if (mEndPosition.equals("bottom")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.bottom;
            } else if (mEndPosition.equals("left")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.left;
            }
        }
    }

    @Override
    public String getEndPosition(){
        return mEndPosition;
    }
    @Override
    public void setEndPosition(String endPosition){
        if(mClockwise) {
            mEndPosition = endPosition;
            if (endPosition.equals("top")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.top;
            } else if (mEndPosition.equals("right")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.right;
            } else if (mEndPosition.equals("bottom")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.bottom;
            } else if (mEndPosition.equals("left")) {
                mEndAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeEndAnglePosition.left;
            }
        }else {
            mStartPosition = endPosition;
            if (endPosition.equals("top")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.top;
            } else if (mStartPosition.equals("right")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.right;
            } else if (mStartPosition.equals("bottom")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.bottom;
            } else if (mStartPosition.equals("left")) {
                mStartAnglePosition = CircularProgressGaugeAnglePosition.CircularProgressGaugeStartAnglePosition.left;
            }
        }
    }

    @Override
    public int value(){
        return mValue;
    }

    @Override
    public void setValue(int value){
        mValue = value;
    }

    @Override
    public int getMinimumValue(){
        return mMinimumValue;
    }

    @Override
    public void setMinimumValue(int minimumValue){
        mMinimumValue = minimumValue;
    }

    @Override
    public int getMaximumValue(){
        return mMaximumValue;
    }

    /**
     * Updates the paints in place, so their shaders stay. No layout is requested, so the radius
     * changes only at the next measure pass.
     */
    @Override
    public void setCircleStrokeWidth(int stroke){
        mCircleStrokeWidth = stroke;
        mBackgroundColorPaint.setStrokeWidth(stroke);
        mProgressForegroundColorPaint.setStrokeWidth(stroke);
    }

    @Override
    public int getCircleStrokeWidth(){
        return mCircleStrokeWidth;
    }

    @Override
    public void setMaximumValue(int maximumValue){
        mMaximumValue = maximumValue;
    }

    @Override
    public void setGradientLocations(float[] gradientLocations) {
        mGradientLocations = gradientLocations;
    }

    @Override
    public float[] getGradientLocations() {
        return mGradientLocations;
    }

    @Override
    public void setBackgroundStrokeColor(final int color) {
        mBackgroundColor = color;
        updateBackgroundColor();
    }

    @Override
    public void setProgressForegroundColor(final int color) {
        mProgressForegroundColor = color;
        updateProgressForegroundColor();
    }

    @Override
    public void setBackgroundStrokeGradient(final int[] colors) {
        mBackgroundStrokeColors = colors;
        updateBackgroundGradient();
    }

    @Override
    public void setProgressForegroundGradient(final int[] colors) {
        mProgressForegroundColors = colors;
        updateProgressForegroundGradient();
    }

    @Override
    public void setProgressForegroundGradientInverse(final int[] colors) {
        mProgressForegroundColors = colors;
        updateProgressForegroundGradientInverse();
    }

    @SuppressLint("NewApi")
    private void computeInsets(final int dx, final int dy) {
        int absoluteGravity = this.mGravity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            absoluteGravity = Gravity.getAbsoluteGravity(this.mGravity, getLayoutDirection());
        }

        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.START:
                this.mHorizontalInset = 0;
                break;
            case Gravity.END:
                this.mHorizontalInset = dx;
                break;
            default:
                this.mHorizontalInset = dx / 2;
                break;
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                this.mVerticalInset = 0;
                break;
            case Gravity.BOTTOM:
                this.mVerticalInset = dy;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                this.mVerticalInset = dy / 2;
                break;
        }
    }

    private double getCurrentRotation() {
        // Both custom angles must be set for the span to come from them. A clockwise gauge from
        // 135 to 45 spans 45 + 360 − 135 = 270, so progress 0.5 sweeps 135. A counter-clockwise
        // gauge spans the same, drawn back from the end angle.
        if(useCustomEndAngle && useCustomStartAngle)
        {
            float start = this.getClockwise() ? this.startAngle() : this.startAngle() - 360;
            float end = this.getClockwise() ? this.endAngle() + 360  : this.endAngle();
            return this.mProgress * (end - start);
        }
        // Without both custom angles the span is a full turn, so progress 0.25 gives 90 degrees.
        return this.mProgress * 360.0f;
    }

    private void updateMarkerColor() {
        final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(this.mBackgroundColor);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(mCircleStrokeWidth/2);
    }

    private void updateBackgroundColor() {
        // Builds a new paint on each call: stroke width comes from mCircleStrokeWidth, while
        // shader, cap and path effect start over, and onDraw adds the cap and effect back.
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(this.mBackgroundColor);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
    }

    private void updateProgressForegroundColor() {
        mProgressForegroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressForegroundColorPaint.setColor(this.mProgressForegroundColor);
        mProgressForegroundColorPaint.setStyle(Paint.Style.STROKE);
        mProgressForegroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
    }

    private void updateBackgroundGradient() {
        // mCircleBounds is symmetric about the origin, so the gradient center is (0,0), the same
        // point the translated canvas in onDraw draws around.
        mBackgroundGradient = new SweepGradient(this.mCircleBounds.centerX(), this.mCircleBounds.centerY(), this.mBackgroundStrokeColors, this.mGradientLocations);
        /*
         * The sweep gradient is rotated by -90 degrees so that it starts
         * at the top of the circle.
         */

        final Matrix matrix = new Matrix();
        matrix.setRotate(-90, this.mCircleBounds.centerX(), this.mCircleBounds.centerY());
        mBackgroundGradient.setLocalMatrix(matrix);
        mBackgroundColorPaint.setShader(mBackgroundGradient);
        this.mBackgroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void updateProgressForegroundGradient() {
        // The shader is attached to the current foreground paint, so it lasts only until the next
        // setProgressForegroundColor.
        mProgressForegroundGradient = new SweepGradient(this.mCircleBounds.centerX(), this.mCircleBounds.centerY(), this.mProgressForegroundColors, this.mGradientLocations);
        final Matrix matrix = new Matrix();
        matrix.setRotate(-90, this.mCircleBounds.centerX(), this.mCircleBounds.centerY());
        mProgressForegroundGradient.setLocalMatrix(matrix);
        this.mProgressForegroundColorPaint.setShader(mProgressForegroundGradient);
        this.mProgressForegroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void updateProgressForegroundGradientInverse() {
        mProgressForegroundGradient = new SweepGradient(this.mCircleBounds.centerX(), this.mCircleBounds.centerY(), this.mProgressForegroundColors, this.mGradientLocations);
        final Matrix matrix = new Matrix();
        matrix.setRotate(-90, this.mCircleBounds.centerX(), this.mCircleBounds.centerY());
        // Mirror horizontally for counter-clockwise drawing
        matrix.postScale(-1 , 1);
        // The mirror is taken about the origin, which is the gradient's center, so the color at
        // the top stays at the top while the colors run counter-clockwise.
        mProgressForegroundGradient.setLocalMatrix(matrix);
        this.mProgressForegroundColorPaint.setShader(mProgressForegroundGradient);
        this.mProgressForegroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public boolean getClockwise() {
        return mClockwise;
    }

    @Override
    public void setClockwise(boolean clockwise) {
        // Only the flag changes: positions already set stay in the fields they were written to,
        // and no redraw is requested.
        this.mClockwise = clockwise;
    }

    @Override
    public boolean getGaugeClickActivated() {
        return this.mGaugeClickActivated;
    }

    @Override
    public void setGaugeClickActivated(boolean gaugeClickActivated) {
        this.mGaugeClickActivated = gaugeClickActivated;
    }

    public void gaugeValueChanged(int newValue) {
        // With no delegate set the call does nothing; onDraw calls this with 0 whenever the
        // rotation is zero.
        if(mDelegate != null) {
            mDelegate.gaugeValueChanged(newValue);
        }
    }

    @Override
    public void setDelegate(HoloCircularProgressBarDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setNeedsToCreateBackgroundCircle(boolean needToCreate) {
        mNeedsToCreateBackgroundCircle = needToCreate;
    }

    @Override
    public boolean getNeedsToCreateBackgroundCircle() {
        return mNeedsToCreateBackgroundCircle;
    }


}
