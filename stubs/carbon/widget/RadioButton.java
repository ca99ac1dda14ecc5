package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Carbon library's RadioButton: the framework RadioButton under Carbon's name, so
 * layouts and code that name carbon.widget.RadioButton get a plain radio button.
 */
public class RadioButton extends android.widget.RadioButton {
    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
