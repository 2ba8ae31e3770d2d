/*
 * Turns touches passed to filterTouch into swipe and double-tap callbacks on a SwipeListener,
 * using a GestureDetector with this class as its listener. After the detector sees each event, the
 * event's action is rewritten by touch mode. Block mode cancels everything. Hijack mode cancels
 * events the detector handled and replays confirmed single taps through the activity with a marker
 * action, which filterTouch turns into ACTION_UP.
 */
package com.braravia.tv.LiveTV;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {

    private GestureDetector detector;

    private Activity activity;
    private SwipeListener listener;

    /**
     * Distances are in pixels and velocity in pixels per second, as GestureDetector reports them.
     * A fling longer than maxSwipeDistance on either axis is rejected.
     */
    private int minSwipeDistance = 100;
    private int maxSwipeDistance = 650;
    private int minFlingVelocity = 100;

    private int touchMode = TOUCH_MODE_HIJACK;

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    public static final int TOUCH_MODE_BLOCK = 1;
    public static final int TOUCH_MODE_HIJACK = 2;

    private boolean enabled = true;

    private boolean singleTapped = false;

    public SwipeGestureHandler(Activity activity, SwipeListener listener) {
        this.activity = activity;
        this.detector = new GestureDetector(activity, this);
       this.listener = listener;
    }

    public void filterTouch(MotionEvent event) {
        if (!enabled) return;

        boolean handled = detector.onTouchEvent(event);

        if (touchMode == TOUCH_MODE_BLOCK) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }else if (touchMode == TOUCH_MODE_HIJACK) {
            if (event.getAction() == -13) {
                event.setAction(MotionEvent.ACTION_UP);
            } else if (handled) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }else if (singleTapped) {
                event.setAction(MotionEvent.ACTION_DOWN);
                singleTapped = false;
            }
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        listener.onDoubleTap();
        return true;
    }

        @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Consuming every double-tap event keeps the detector's handled result true through the
        // second tap, so filterTouch cancels those events.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        float distanceX = Math.abs(event1.getX() - event2.getX());
        float distanceY = Math.abs(event1.getY() - event2.getY());

        if (distanceX > maxSwipeDistance || distanceY > maxSwipeDistance) return false;

        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = false;

        // Example: a fling from x 500 to x 300 at velocityX -800 has distance 200 and speed 800,
        // both over 100, so SWIPE_LEFT is sent. Horizontal is tested first, so a diagonal fling
        // passing both tests counts as horizontal.
        if(velocityX > minFlingVelocity && distanceX > minSwipeDistance){
            if(event1.getX() > event2.getX()) { // swipe left
                listener.onSwipe(SWIPE_LEFT);
            } else { // swipe right
                listener.onSwipe(SWIPE_RIGHT);
            }
            result = true;
        } else if(velocityY > minFlingVelocity && distanceY > minSwipeDistance){
            if(event1.getY() > event2.getY()) { // swipe up
                listener.onSwipe(SWIPE_UP);
            } else { // swipe down
                listener.onSwipe(SWIPE_DOWN);
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (touchMode == TOUCH_MODE_HIJACK) {
            event.setAction(-13); // marker action recognised in filterTouch
            activity.dispatchTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        this.singleTapped = true;
        return false;
    }

    static interface SwipeListener {
        void onSwipe(int direction);
        void onDoubleTap();
    }
}
