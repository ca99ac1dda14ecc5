package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the FloatingActionMenu library's FloatingActionButton: a plain button that shows
 * its word (android:text) on its placeholder shape, placed in a layout inside a FloatingActionsMenu.
 */
public class FloatingActionButton extends Button {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
