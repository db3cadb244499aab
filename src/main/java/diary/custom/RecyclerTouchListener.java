/*
 * Reports taps and long presses on RecyclerView rows without taking touch events from the list.
 * onInterceptTouchEvent passes events to a GestureDetector and fires onClick for the row under the
 * finger when the detector confirms a tap. Long presses are reported from the detector's own
 * callback for the row under the press point.
 */
package diary.custom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import diary.interfaces.RecycleViewClickListener;

/**
 * Turns taps and long presses on the rows of a RecyclerView into RecycleViewClickListener calls
 * with the row's position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final RecycleViewClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                 final RecycleViewClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the up event
                // of a tap, which is the signal onInterceptTouchEvent uses to fire onClick.
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                // The row is found from the press coordinates; over empty space there is no row
                // and nothing is reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The && chain short-circuits, so events over empty space or with no listener never reach
        // the gesture detector.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Always returning false leaves the gesture with RecyclerView, so scrolling and the rows'
        // own touch handling keep working.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
