/*
 * Dispatches touch events across several TouchDelegates. On ACTION_DOWN each delegate is tried in
 * insertion order, and the first that accepts becomes active; move, up and cancel then go only to
 * it, and up or cancel also clears it. Events are ignored while disabled, and enabled starts
 * false, so setEnabled(true) must come first.
 */
package unnamed;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class MultiTouchDelegate extends TouchDelegate {
	private static final Rect emptyRect = new Rect();
	private final ArrayList<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

	private TouchDelegate activeDelegate;
	private boolean enabled;

	public MultiTouchDelegate(View uselessHackyView) {
		super(emptyRect, uselessHackyView);
	}

	public void addDelegate(@NonNull TouchDelegate touchDelegate) {
		delegates.add(touchDelegate);
	}

	public void clearDelegates() {
		delegates.clear();
		activeDelegate = null;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		if(enabled) {
			TouchDelegate delegate = null;

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					for(int i = 0; i < delegates.size(); i++) {
						final TouchDelegate touchDelegate = delegates.get(i);

						if(touchDelegate.onTouchEvent(event)) {
							activeDelegate = touchDelegate;
							return true;
						}
					}
				} break;

				case MotionEvent.ACTION_MOVE: {
					delegate = activeDelegate;
				} break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					delegate = activeDelegate;
					activeDelegate = null;
				} break;
			}

			// Actions with no case, such as a second pointer going down, leave delegate null and
			// return false.
			return delegate != null && delegate.onTouchEvent(event);
		} else {
			return false;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
