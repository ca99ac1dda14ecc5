package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the FloatingActionMenu library's FloatingActionButton: a plain image button
 * (android:src gives its icon), placed in a layout inside a FloatingActionsMenu.
 */
public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
