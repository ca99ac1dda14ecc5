/*
 * Applies the app-wide typeface from AppUtils to a text view, using a style taken from the
 * constructor or from the XML textStyle attribute, and carries the view's own text through saved
 * state. Each constructor sets typefaceStyle before it calls applyTypeface, so the style is fixed
 * once the view is built. onSaveInstanceState wraps the parent state under "instanceState" and
 * adds non-empty text under "text". onRestoreInstanceState reads the same two keys, so the two
 * methods must stay in step.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import unnamed.AppUtils;

public class MyTextView extends AppCompatTextView {

    /**
     * Style passed to setTypeface along with the shared typeface; it stays 0 unless a constructor
     * sets it.
     */
    private int typefaceStyle;

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The style argument is used directly as the typeface style.
        typefaceStyle = defStyle;
        applyTypeface(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try{
            // Reads the raw android:textStyle value with -1 as the fallback, which is then turned
            // into 0. A null attrs throws inside the try, which leaves the style at 0.
            int textStyle = AppUtils.parseIntOrDefault(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"), -1);
            if (textStyle == -1) {
                textStyle = 0;
            }
            typefaceStyle = textStyle;
        }catch(Exception e){
           //silent
        }
        applyTypeface(context);
    }

    public MyTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        setTypeface(AppUtils.getTypeface(context), typefaceStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Only non-empty text is stored, so empty text leaves no "text" key and nothing is set on
        // restore.
        if (getText() != null && getText().length() > 0) {
            bundle.putString("text", getText().toString());
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            // A state that is not a Bundle goes to super unchanged.
            if (state instanceof Bundle) {
                Bundle bundle = (Bundle) state;
                // The parent's own state replaces the Bundle before the super call at the end,
                // because super expects the state it produced itself.
                state = bundle.getParcelable("instanceState");

                String text = bundle.getString("text");
                if (text != null && text.length() > 0) {
                    this.setText(text);
                }
            }
        } catch (Exception e) {
            //silent
        }
        super.onRestoreInstanceState(state);
    }

}
