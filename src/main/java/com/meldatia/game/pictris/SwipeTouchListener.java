/*
 * Turns fling gestures on a view into one of four swipe directions. onTouch feeds every event to a
 * GestureDetector whose listener compares the fling's start and end points and picks the dominant
 * axis. It then calls onSwipe, a no-op for subclasses to override, when both distance and speed
 * pass 100.
 */
package com.meldatia.game.pictris;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    public enum SwipeDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    private final GestureDetector gestureDetector;

    public void onSwipe(SwipeDirection direction) { }

    public SwipeTouchListener (Context context) {
        gestureDetector = new GestureDetector(context,new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event unconsumed.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
            try {
                float diffY = to.getY() - from.getY();
                float diffX = to.getX() - from.getX();
                // The larger displacement decides the axis, and both distance in pixels and
                // velocity must exceed 100. For example, dx -150 and dy 40 with velocityX -300
                // calls LEFT.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // LEFT/RIGHT
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipe(SwipeDirection.RIGHT);
                        } else {
                            onSwipe(SwipeDirection.LEFT);
                        }
                    }
                } else {
                    // UP/DOWN
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipe(SwipeDirection.DOWN);
                        } else {
                            onSwipe(SwipeDirection.UP);
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception is printed and that fling is ignored.
                exception.printStackTrace();
            }
            // Always returns false, so the fling is reported as not consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }
    }
}
