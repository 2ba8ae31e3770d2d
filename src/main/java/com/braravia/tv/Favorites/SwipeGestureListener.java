/*
 * Reports flings as one of four directions, and double taps, to a SwipeListener, using a
 * GestureDetector that filterTouch feeds with each event before the activity's own dispatch. After
 * detection, filterTouch rewrites the event's action so the activity's views see a cancel for
 * events the detector consumed. The tapPending flag and the ACTION_FAKE marker link onSingleTapUp,
 * onSingleTapConfirmed and filterTouch, so a single tap reaches the views only once a double tap
 * has been ruled out.
 */
package com.braravia.tv.Favorites;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into direction callbacks and double taps into onDoubleTap(). In MODE_DYNAMIC, a
 * confirmed single tap is fed back into the activity as a synthetic event marked ACTION_FAKE.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * A fling must travel more than 100 px on an axis and no more than 650 px on either axis. For
	 * example, 300 px left and 50 px down at 800 px/s reports SWIPE_LEFT.
	 */
	private int minDistance = 100;
	private int maxDistance = 650;
	private int minVelocity = 100;
	
	private Activity activity;
	private GestureDetector detector;
	private SwipeListener listener;
	private boolean enabled;
	private boolean tapPending;
	private int mode;
	public final static int MODE_SOLID			= 1;
	public final static int MODE_DYNAMIC 		= 2;
	
	// Marks a confirmed single tap that is dispatched back to the activity
	private final static int ACTION_FAKE = -13;
	
	public final static int SWIPE_UP 	= 1;
	public final static int SWIPE_DOWN 	= 2;
	public final static int SWIPE_LEFT 	= 3;
	public final static int SWIPE_RIGHT = 4;
	
	interface SwipeListener {
		void onSwipe(int swipeDirection);
		void onDoubleTap();
		
	}
	@SuppressWarnings("deprecation")
	public SwipeGestureListener(Activity activity, SwipeListener swipeListener ) {
		this.mode = MODE_DYNAMIC;
		this.enabled = true;
		this.tapPending = false;
		this.activity = activity;
		// Because this class also implements the double-tap listener, the detector reports
		// onDoubleTap and onSingleTapConfirmed as well as flings.
		this.detector = new GestureDetector( activity, this );
		this.listener = swipeListener;
	}
	
	public void filterTouch(MotionEvent ev) {
		if ( enabled ) {
			final boolean result = detector.onTouchEvent( ev );
			if ( mode == MODE_SOLID ) 
				ev.setAction( MotionEvent.ACTION_CANCEL );
			else if ( mode == MODE_DYNAMIC ) {
				// The re-dispatched confirmed tap arrives here and is turned into ACTION_UP,
				// completing the click the views were waiting for.
				if ( ev.getAction() == ACTION_FAKE ) {
					ev.setAction( MotionEvent.ACTION_UP );
				}
				else if (result) {
					// Events the detector consumed, such as flings or any part of a double tap,
					// become ACTION_CANCEL, so views do not also treat them as clicks.
					ev.setAction( MotionEvent.ACTION_CANCEL );
				} else if ( tapPending ) {
					// After a single-tap-up, the next event the detector does not consume becomes
					// ACTION_DOWN and clears the flag. The later ACTION_FAKE event then supplies
					// the matching up.
					ev.setAction( MotionEvent.ACTION_DOWN );
					tapPending = false;
				}
			}
		}
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent ev) {
		listener.onDoubleTap();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent ev) {
		if ( mode == MODE_DYNAMIC ) {
			// The event is marked and sent back through the activity, which calls filterTouch
			// again, where the marker is turned into ACTION_UP.
			ev.setAction( ACTION_FAKE );
			activity.dispatchTouchEvent( ev );
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		tapPending = true;
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
        float gapX = Math.abs( e1.getX() - e2.getX() );
        float gapY = Math.abs( e1.getY() - e2.getY() );
	    // A fling longer than 650 px on either axis is rejected outright, before any velocity
	    // check.
	    if ( gapX > maxDistance || gapY > maxDistance ) {
	    	return false;
	    }
	    float absVelocityX = Math.abs( velocityX );
	    float absVelocityY = Math.abs( velocityY );
        // Horizontal is tested first, so a diagonal fling that passes both axes' thresholds
        // reports left or right.
        if ( absVelocityX > minVelocity && gapX > minDistance ) {
            if( e1.getX() > e2.getX() ) { 		  //swiped left
                listener.onSwipe( SWIPE_LEFT );
            } else { 							 //swiped right
              
                listener.onSwipe( SWIPE_RIGHT );
            }
            result = true;
            
        } else if( absVelocityY > minVelocity && gapY > minDistance ) {
            if( e1.getY() > e2.getY() ) { 		//swiped up
                listener.onSwipe( SWIPE_UP );
            } else { 							//swiped down
                listener.onSwipe( SWIPE_DOWN );
            }
            result = true;
        }
        
        return result;
	}

}
