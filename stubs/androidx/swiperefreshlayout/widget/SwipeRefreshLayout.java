/*
 * Stand-in for AndroidX's SwipeRefreshLayout: a layout around one scrolling child. Pulling down
 * by more than the trigger distance while the child is at its top starts refreshing and calls
 * the listener's onRefresh(); setRefreshing and isRefreshing keep the state.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		// This stub only stores the flag, whereas AndroidX also shows or hides its spinner.
		this.refreshing = refreshing;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	private int triggerDistance() {
		return (int)(64 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pulled(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pulled(event);
		return true;
	}

	/** Follows a pull; true once it is far enough down to refresh. */
	private boolean pulled(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				boolean atTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
				downY = (atTop && !refreshing) ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Refresh fires as soon as the pull passes the trigger in this stub, whereas
				// AndroidX waits for the finger to lift.
				if (downY >= 0 && event.getY() - downY > triggerDistance()) {
					downY = -1;
					refreshing = true;
					if (listener != null) listener.onRefresh();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				break;
		}
		return false;
	}
}
