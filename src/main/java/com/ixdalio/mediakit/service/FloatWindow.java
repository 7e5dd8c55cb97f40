/*
 * Keeps at most one overlay window in a static field: a Builder collects the view, size, position,
 * move style and filter, and build() replaces any earlier window with a new one. The view is in
 * the WindowManager only while the window is shown and, with the filter on, one of the app's
 * screens is resumed; update() works this out from the shown, appInFront and added flags. Drags
 * move the layout params, and MOVE_SLIDE then animates the window to the nearer screen edge.
 */
package com.ixdalio.mediakit.service;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * One window drawn over other apps (TYPE_APPLICATION_OVERLAY, which needs the overlay
 * permission). {@code with(context)} starts a builder; {@code build()} makes the window that
 * {@code get()} returns until {@code destroy()}.
 */
public final class FloatWindow {
    /** The window stays where it is put. */
    public static final int MOVE_FIXED = 1;
    /** The window follows a drag. */
    public static final int MOVE_FREE = 2;
    /** The window follows a drag and then slides to the nearer side of the screen. */
    public static final int MOVE_SLIDE = 3;

    private static FloatWindow window;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** The window last built, or null when there is none. */
    public static FloatWindow get() {
        return window;
    }

    /** Removes the window from the screen and forgets it. */
    public static void destroy() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    private final Builder builder;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    /**
     * Set only when the filter is on and the builder's context is an Application; while it is set,
     * update() also requires appInFront, and dismiss() unregisters it.
     */
    private Application.ActivityLifecycleCallbacks filterCallbacks;
    /** Whether one of the app's screens is in front, while the filter is on. */
    private boolean appInFront;
    /**
     * shown is what the caller asked for; added is whether the view is in the WindowManager now,
     * so addView and removeView each run only on a change.
     */
    private boolean shown;
    private boolean added;

    private FloatWindow(Builder builder) {
        this.builder = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(builder.width, builder.height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are offsets from the screen's top-left corner, which the
        // drag and slide code both rely on.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = builder.x;
        params.y = builder.y;
        // MOVE_FREE and MOVE_SLIDE are both 2 or above, so both get the drag listener; MOVE_FIXED
        // leaves the view's touch handling alone.
        if (builder.moveType >= MOVE_FREE) {
            builder.view.setOnTouchListener(new DragListener());
        }
        if (builder.filter && builder.context instanceof Application) {
            // Seeds appInFront from the process's current importance, since the lifecycle
            // callbacks only report screens resumed or paused after registration.
            ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(state);
            appInFront = state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            filterCallbacks = new FilterCallbacks();
            ((Application) builder.context).registerActivityLifecycleCallbacks(filterCallbacks);
        }
    }

    /** Puts the window on the screen; with the filter on, only while one of the app's screens is in front. */
    public void show() {
        shown = true;
        update();
    }

    private void dismiss() {
        shown = false;
        update();
        if (filterCallbacks != null) {
            ((Application) builder.context).unregisterActivityLifecycleCallbacks(filterCallbacks);
            filterCallbacks = null;
        }
    }

    private void update() {
        // For example, a window that is shown, with the filter on while the app is in the
        // background, is not visible, so an added view is removed.
        boolean visible = shown && (filterCallbacks == null || appInFront);
        if (visible && !added) {
            windowManager.addView(builder.view, params);
            added = true;
        } else if (!visible && added) {
            windowManager.removeView(builder.view);
            added = false;
        }
    }

    public static final class Builder {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private int moveType = MOVE_FIXED;
        private boolean filter;
        private long slideDuration = 300;
        private TimeInterpolator slideInterpolator;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /** MOVE_FIXED, MOVE_FREE or MOVE_SLIDE. */
        public Builder setMoveType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        /** True shows the window only while one of the app's screens is in front; false shows it over everything. */
        public Builder setFilter(boolean filter) {
            this.filter = filter;
            return this;
        }

        /** How the window slides to a side under MOVE_SLIDE. */
        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.slideDuration = duration;
            this.slideInterpolator = interpolator;
            return this;
        }

        /** Makes the window that get() returns, in place of any window built before. */
        public void build() {
            // The check comes before destroy(), so a builder without a view leaves the current
            // window in place.
            if (view == null) {
                throw new IllegalArgumentException("FloatWindow needs a view");
            }
            destroy();
            window = new FloatWindow(this);
        }
    }

    private final class DragListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private int startX;
        private int startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    // Returning false on the press lets the view's own touch handling, such as
                    // click detection, see it as well.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // The window moves by the finger's travel in raw screen coordinates: pressed
                    // at (100, 200) with the window at (50, 60), a move to (130, 180) puts it at
                    // (80, 40).
                    params.x = startX + (int) (event.getRawX() - downX);
                    params.y = startY + (int) (event.getRawY() - downY);
                    relayout();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (builder.moveType == MOVE_SLIDE) {
                        slideToSide(v);
                    }
                    // Returning true after any movement keeps the view from treating the end of a
                    // drag as a click; a tap that did not move returns false.
                    return params.x != startX || params.y != startY;
                default:
                    return false;
            }
        }

        private void slideToSide(View v) {
            int screenWidth = v.getResources().getDisplayMetrics().widthPixels;
            // The edge is picked by the view's centre: on a 1080-pixel screen a 200-pixel view at
            // x 300 centres at 400, left of 540, so it goes to 0; at x 500 it goes to 880.
            int end = params.x + v.getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - v.getWidth();
            ValueAnimator animator = ValueAnimator.ofInt(params.x, end);
            animator.setDuration(builder.slideDuration);
            if (builder.slideInterpolator != null) {
                animator.setInterpolator(builder.slideInterpolator);
            }
            animator.addUpdateListener(animation -> {
                params.x = (int) animation.getAnimatedValue();
                relayout();
            });
            animator.start();
        }

        private void relayout() {
            // Updates are sent only while the view is in the window manager; a slide still running
            // after removal keeps changing params that the next addView uses.
            if (added) {
                windowManager.updateViewLayout(builder.view, params);
            }
        }
    }

    private final class FilterCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Any of the app's screens resuming or pausing sets appInFront and reapplies update();
            // the other lifecycle events are not needed for this.
            appInFront = true;
            update();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            appInFront = false;
            update();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
