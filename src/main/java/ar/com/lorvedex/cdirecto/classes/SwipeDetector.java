/*
 * Classifies a touch gesture as a swipe in one of four directions once the finger moves more than
 * MIN_DISTANCE from where it went down. The result stays stored for callers to read through
 * getAction or swipeDetected. ACTION_DOWN resets the result, and each ACTION_MOVE recomputes it,
 * checking horizontal distance before vertical.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    public static enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * The distance must exceed this value in the event's coordinate units, so a move of exactly
     * 100 does not count.
     */
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Each delta is the down position minus the current one, so a positive value means
                // a move left or up. For example, down at x=300 and now at x=150 gives deltaX=150,
                // which is above 100, so the result is RL.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) {
                        Log.i("Swipe","Left to Right");
                        mSwipeDetected = Action.LR;
                        return true;
                    }
                    if(deltaX > 0) {
                        Log.i("Swipe","Right to Left");
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                }
                else

                    // swipe vertical?
                    if(Math.abs(deltaY) > MIN_DISTANCE){
                        // top or down
                        if(deltaY < 0) {
                            Log.i("Swipe","Top to Bottom");
                            mSwipeDetected = Action.TB;
                            // Vertical swipes are recorded but return false, so the move is not
                            // consumed, unlike horizontal swipes.
                            return false;
                        }
                        if(deltaY > 0) {
                            Log.i("Swipe","Bottom to Top");
                            mSwipeDetected = Action.BT;
                            return false;
                        }
                    }
                // A move below the threshold on both axes is consumed.
                return true;
            }
        }
        // Up, cancel and any other actions are not consumed and keep the last detected direction.
        return false;
    }

}
