/*
 * Shows a SeekBar with a text label and stores the chosen integer with persistInt. The limits and
 * formatter flag come from SeekBarPreference attributes, and the starting value from
 * android:defaultValue. onBindView reloads the persisted value, clamps it to minValue..maxValue
 * and sets up the bar. User drags go through setCurrentValue, which clamps, relabels and persists
 * at every step; notifyChanged is called once the drag ends.
 */
package idm.internet.download.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.infinity.downloadmanager.R;

import unnamed.AppUtils;

public class SeekPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueView;
    private int currentValue;
    private int maxValue;
    private int minValue;
    /**
     * When true, the label uses AppUtils.formatValue instead of the value plus one.
     */
    private boolean useFormatter;

    public SeekPreference(Context context) {
        super(context);
        initialize(null);
    }

    public SeekPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(attributeSet);
    }

    public SeekPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initialize(attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initialize(attributeSet);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. The setProgress call in onBindView reports fromUser false, so
        // binding alone persists nothing.
        if (fromUser) {
            setCurrentValue(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //not used
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Signals a change once per drag rather than on every step.
        notifyChanged();
    }

    private void initialize(AttributeSet attributeSet) {
        setLayoutResource(R.layout.seekbar_view_layout);
        readAttributes(attributeSet);
    }

    void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            // Same values as the attribute fallbacks below.
            currentValue = 1;
            minValue = 0;
            maxValue = 100;
            useFormatter = false;
        } else {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SeekBarPreference);
            try {
                minValue = typedArray.getInt(R.styleable.SeekBarPreference_min, 0);
                maxValue = typedArray.getInt(R.styleable.SeekBarPreference_max, 100);
                useFormatter = typedArray.getBoolean(R.styleable.SeekBarPreference_useFormatter, false);
                // Read from the android namespace rather than the styleable, with 1 as the
                // fallback.
                currentValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 1);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // A persisted value overrides the default; the default applies only when nothing is
        // persisted yet.
        currentValue = getPersistedInt(currentValue);

        if (currentValue < minValue) {
            currentValue = minValue;
        }

        if (currentValue > maxValue) {
            currentValue = maxValue;
        }

        valueView = (TextView) view.findViewById(R.id.seekbar_value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        // The bar's range starts at 0, not minValue, so positions below minValue are clamped by
        // setCurrentValue: with min 5, dragging to 2 stores 5.
        seekBar.setMax(maxValue);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(currentValue);
        if(useFormatter){
            valueView.setText(AppUtils.formatValue(getContext(), currentValue));
        }else {
            // The plain label is shifted by one: a stored 0 reads "1" and a stored 9 reads "10".
            valueView.setText(String.valueOf(currentValue + 1));
        }
    }

    /**
     * Needs onBindView to have run first, because valueView is set there.
     */
    void setCurrentValue(int currentValue) {
        if(currentValue < minValue){
            currentValue = minValue;
        }
        if(currentValue > maxValue){
            currentValue = maxValue;
        }
        this.currentValue = currentValue;
        if(useFormatter){
            valueView.setText(AppUtils.formatValue(getContext(), this.currentValue));
        }else {
            valueView.setText(String.valueOf(this.currentValue + 1));
        }
        // Persisted on every change during a drag, not only at the end.
        persistInt(this.currentValue);
    }

}
