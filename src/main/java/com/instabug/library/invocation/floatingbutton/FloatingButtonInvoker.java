/*
 * Shows a draggable round button over the current activity's window and starts the held invocation
 * when it is tapped. show posts attachToActivity to the main thread, which builds the button
 * inside a full-screen FloatingContainer added to the decor view; onClick, hide and resetButton
 * take it down through removeViews. The outer fields left, top, width and height hold the button's
 * position and screen size, and the inner FloatingButton reads and writes them while dragging and
 * while MoveAnimator slides it to an edge. Whether layoutParams is null decides placement: null
 * places the button from the invocation settings, non-null rescales the previous position to the
 * new screen size.
 */
package com.instabug.library.invocation.floatingbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.dynatrace.android.callback.Callback;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugState;
import com.instabug.library.InstabugStateProvider;
import com.instabug.library.R;
import com.instabug.library._InstabugActivity;
import com.instabug.library.invocation.Invocation;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.util.InstabugFloatingButtonEdge;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.threading.PoolProvider;

/**
 * Position is stored as margins on layoutParams: with RIGHT gravity the rightMargin, width minus
 * left, is what places the button; with LEFT gravity the leftMargin does.
 */
public class FloatingButtonInvoker implements Invoker<Void>, View.OnClickListener {
    @Nullable
    private FrameLayout.LayoutParams layoutParams;
    private int width;
    private int buttonSize;
    private int height = 0;
    public float density;
    public int top = 0;
    public int left;
    /**
     * Full physical display width, read only on API 17 and above; setPosition compares it with
     * width to detect a landscape screen narrowed by system bars.
     */
    public int realWidth = 0;
    public int orientation = 0;
    private Invocation invocation;
    @Nullable
    private FloatingContainer container;
    @Nullable
    private FloatingButton button;

    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public FloatingButtonInvoker(Invocation invocation) {
        this.invocation = invocation;
    }

    @MainThread
    private void attachToActivity(Activity activity) {
        container = new FloatingContainer(activity);
        orientation = activity.getResources().getConfiguration().orientation;
        container.setId(R.id.instabug_fab_container);
        density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        // Previous screen size, kept so a button placed earlier can be moved proportionally to the
        // new size below.
        int oldWidth = width;
        final int oldHeight = height;


        height = activity.getResources().getDisplayMetrics().heightPixels;
        width = activity.getResources().getDisplayMetrics().widthPixels;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realWidth = metrics.widthPixels;
        }

        // Standard 56 dp button size in pixels; for example density 2.75 gives (int) 154.0 = 154
        // px.
        buttonSize = (int) (56 * density);

        button = new FloatingButton(activity);


        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());

        oval.getPaint().setColor(Instabug.getPrimaryColor());
        oval2.getPaint().setColor(Instabug.getPrimaryColor());


        // Two ovals of the same color, the upper one inset by 2 px on every side, drawn as one
        // round background.
        LayerDrawable circle = new LayerDrawable(new Drawable[]{oval, oval2});

        circle.setLayerInset(0, 0, 0, 0, 0);
        circle.setLayerInset(1, 2, 2, 2, 2);

        button.setBackgroundDrawable(circle);
        Drawable icon = activity.getResources().getDrawable(R.drawable.ibg_core_ic_floating_btn);


        assert icon != null;

        button.setImageDrawable(icon);

        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(" ");
        // First placement: the button sits on the configured edge at the configured y, with x
        // chosen so the margin on the anchored side is -10, leaving it 10 px past the screen edge;
        // for example width 1080 and x 1090 give rightMargin 1080 - 1090 = -10.
        if (layoutParams == null) {

            if (InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().edge == InstabugFloatingButtonEdge.LEFT) {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize,
                        Gravity.TOP | Gravity.LEFT);
                button.setLayoutParams(layoutParams);
                button.setPosition(-10, InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().y);
            } else {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize,
                        Gravity.TOP | Gravity.RIGHT);
                button.setLayoutParams(layoutParams);
                button.setPosition(width + 10, InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().y);
            }


        } else {
            // Keeps the button at the same fraction of the screen, for example left 300 at old
            // width 1080 and new width 1920 gives 300 * 1920 / 1080 = 533.3, rounded to 533.
            float scaledLeft = ((float) (left * width)) / (oldWidth);
            float scaledTop = ((float) (top * height)) / (oldHeight);

            left = Math.round(scaledLeft);
            top = Math.round(scaledTop);

            layoutParams.leftMargin = left;

            layoutParams.rightMargin = width - left;


            layoutParams.topMargin = top;

            layoutParams.bottomMargin = height - top;
            button.setLayoutParams(layoutParams);
            // The rescaled spot may be mid-screen, so the button is animated back to the nearer
            // edge.
            button.snapToEdge();
        }

        button.setOnClickListener(this);

        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The container fills the decor view, and isShowing finds the button through the
        // container's id.
        container.addView(button);

        FrameLayout rootView = (FrameLayout) activity.getWindow().getDecorView();
        rootView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }


    @MainThread
    private void removeViews() {
        if (container != null) {
            container.removeAllViews();
            layoutParams = null;
            button = null;
            if (container.getParent() != null) {
                if (container.getParent() instanceof ViewGroup) {
                    ((ViewGroup) container.getParent()).removeView(container);
                    container = null;
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        // The Callback enter and exit hooks bracket the handler, and finally makes the exit run
        // even if the invocation throws.
        Callback.onClick_ENTER(v);
        try {
            // The button is taken off screen before the invocation starts, and this invoker is
            // then recorded as the one last used.
            removeViews();
            invocation.start();
            InvocationManager.getInstance().setLastUsedInvoker(this);
        } finally {
            Callback.onClick_EXIT();
        }
    }

    @Override
    public boolean isShowing() {

        // Checks the window of whichever activity is current now, not the one the button was
        // attached to.
        Activity currentActivity = InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();

        if (currentActivity != null) {
            return (currentActivity.getWindow().findViewById(R.id.instabug_fab_container) != null);
        } else {
            return false;
        }
    }

    @Override
    public void hide() {
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                removeViews();
            }
        });
    }

    /**
     * Uses the last raw touch point as the top-left corner, so it reflects where a drag last was;
     * an empty Rect comes back when there is no button or either coordinate is 0.
     */
    public Rect getBounds() {
        if (button != null && button.lastRawX != 0 && button.lastRawY != 0) {
            return new Rect((int) button.lastRawX, (int) button.lastRawY, (int) (button.lastRawX + button.getWidth()), (int) (button.lastRawY + button.getHeight()));
        } else {
            return new Rect();
        }
    }

    /**
     * When enabled, layoutParams is cleared between hide and show so the next attach uses the
     * settings position; otherwise the button is only removed.
     */
    public void resetButton() {
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                if (InstabugStateProvider.getInstance().getState() == InstabugState.ENABLED) {
                    hide();
                    layoutParams = null;
                    show();
                } else {
                    PoolProvider.postMainThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            removeViews();
                        }
                    });
                }
            }
        });
    }


    @Override
    public void show() {

        final Activity activity = InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();
        // The button is never shown over the library's own _InstabugActivity screens, or over
        // activities whose class name contains PlayCoreDialogWrapperActivity.
        if (activity == null || activity instanceof _InstabugActivity || activity.getClass().getName().contains("PlayCoreDialogWrapperActivity")) {
            return;
        }

        // The activity is captured now, so attach happens on that activity even if the current one
        // changes before the task runs.
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                attachToActivity(activity);
            }
        });
    }

    public static class FloatingContainer extends FrameLayout {
        public FloatingContainer(Context context) {
            super(context);
        }
    }

    @SuppressLint("AppCompatCustomView")
    public class FloatingButton extends ImageButton {
        private boolean dragEnabled = true;
        @Nullable
        private MoveAnimator animator;
        public float lastRawX;
        public float lastRawY;
        private boolean dragging = false;
        @Nullable
        private GestureDetector gestureDetector;
        private long downTime;


        public FloatingButton(Context context) {

            super(context);

            gestureDetector = new GestureDetector(context, new FlingListener());
            animator = new MoveAnimator();

            setId(R.id.instabug_floating_button);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // a recognised fling snaps the button back to an edge
            boolean wasFlung = dragEnabled && gestureDetector != null && gestureDetector.onTouchEvent(event);

            if (wasFlung) {
                snapToEdge();
            } else {
                float rawX = event.getRawX();
                float rawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        // Stops any running snap animation so it does not fight the finger.
                        if (animator != null) {
                            animator.cancel();
                        }
                        dragging = true;
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        // A press released within 200 ms counts as a tap and fires the click
                        // listener, and in either case the button then snaps to an edge.
                        if (System.currentTimeMillis() - downTime < 200) {
                            performClick();
                        }
                        dragging = false;
                        snapToEdge();
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (dragging) {
                            // Moves by the change since the previous event, so lastRawX and
                            // lastRawY must be updated after every non-fling event.
                            float dx = rawX - lastRawX;
                            float dy = rawY - lastRawY;
                            drag(dx, dy);
                        }
                    }
                    break;
                }

                lastRawX = rawX;
                lastRawY = rawY;
            }
            return true;
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Mirrors every layout params change into the outer field; the cast needs
            // FrameLayout.LayoutParams.
            FloatingButtonInvoker.this.layoutParams = (FrameLayout.LayoutParams) params;
            super.setLayoutParams(params);
        }

        private void snapToEdge() {
            float x;
            float y;

            if (InvocationManager.getInstance().getCurrentInvocationSettings().getFloatingButtonParams().edge == InstabugFloatingButtonEdge.LEFT) {
                // button anchored to the left edge: snap to the nearer side
                x = left >= (width / 2F) ? width - (buttonSize) + 10 : -10;

                if (animator != null) {

                    // A top lower than height - buttonSize is pulled up to height - 2 *
                    // buttonSize; for example height 1920 and buttonSize 154 give 1612.
                    y = top <= height - buttonSize ? top : (height - buttonSize * 2);
                    animator.startAnimation(x, y);

                }
            } else {
                // button anchored to the right edge: snap to the nearer side
                x = left >= (width / 2F) ? width + 10 : buttonSize - 10;

                if (animator != null) {
                    y = top <= height - buttonSize ? top : (height - buttonSize * 2);
                    animator.startAnimation(x, y);

                }
            }
        }

        public void setPosition(int x, int y) {
            left = x;
            top = y;
            if (layoutParams != null) {
                layoutParams.leftMargin = left;

                layoutParams.rightMargin = width - left;
                // In landscape, when the full display is wider than the usable width, 48 dp is
                // added to rightMargin; for example density 3 adds 144 px.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE
                        && realWidth > width) {
                    layoutParams.rightMargin += 48 * density;
                }


                layoutParams.topMargin = top;

                layoutParams.bottomMargin = height - top;
                setLayoutParams(layoutParams);
            }

        }

        public void drag(float dx, float dy) {
            float newY = top + dy;
            // A move that would bring top to 50 px or less is dropped on both axes, which keeps
            // the button out of the top strip.
            if (newY > 50) {
                int x = (int) (left + dx);
                int y = (int) newY;

                setPosition(x, y);
            }


            // Snaps only when no drag is in progress, the right margin is under 50 px and top is
            // within 250 px of the screen's vertical middle.
            if (layoutParams != null && dragEnabled && !dragging) {
                //small margin for right or left
                if (Math.abs(layoutParams.rightMargin) < 50) {
                    if (Math.abs(layoutParams.topMargin - (getContext().getResources().getDisplayMetrics().heightPixels / 2)) < 250) {
                        snapToEdge();
                    }
                }
            }

        }

        /**
         * Runs repeatedly on the main looper until the button reaches its destination or is
         * detached from its parent.
         */
        private class MoveAnimator implements Runnable {
            private Handler handler = new Handler(Looper.getMainLooper());
            private float destinationX;
            private float destinationY;
            private long startingTime;

            private void startAnimation(float x, float y) {
                this.destinationX = x;
                this.destinationY = y;
                this.startingTime = System.currentTimeMillis();
                this.handler.post(this);
            }

            private void cancel() {
                handler.removeCallbacks(this);
            }


            public void run() {
                if (FloatingButton.this.getParent() != null) {
                    // Each frame covers a fraction of the remaining distance equal to the elapsed
                    // share of 400 ms, so motion slows near the end; for example at 200 ms it
                    // moves half of what is left, and at 400 ms or later progress is 1 and it
                    // lands exactly on the destination.
                    float progress = Math.min(1, (System.currentTimeMillis() - this.startingTime) / 400F);
                    float deltaX = this.destinationX - FloatingButtonInvoker.this.left;
                    float deltaY = this.destinationY - FloatingButtonInvoker.this.top;
                    int newX = (int) (FloatingButtonInvoker.this.left + (deltaX * progress));
                    int newY = (int) (FloatingButtonInvoker.this.top + (deltaY * progress));
                    FloatingButton.this.setPosition(newX, newY);
                    if (progress < 1) {
                        this.handler.post(this);

                    }
                }
            }
        }

    }

    /**
     * Default placement: right edge, 250 px from the top.
     */
    public static class FloatingButtonParams {
        public InstabugFloatingButtonEdge edge = InstabugFloatingButtonEdge.RIGHT;
        public int y = 250;
    }

    public static class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Reports a fling only for a mostly vertical downward swipe: less than 90 px of
            // horizontal travel and more than 90 px downward.
            return ((Math.abs(e2.getX() - e1.getX()) < 90) && (e2.getY() - e1.getY()) > 90);
        }
    }
}
