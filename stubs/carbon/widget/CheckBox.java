package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Carbon library's CheckBox: the framework CheckBox under Carbon's name, so
 * layouts and code that name carbon.widget.CheckBox get a plain check box.
 */
public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
