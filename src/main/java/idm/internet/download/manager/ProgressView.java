/*
 * Paints a horizontal progress bar in the layout's own onDraw, either as one bar filled to
 * progressFraction of the width or as partCount equal segments, each filled to its own fraction
 * from partPercents. The fill color and single-bar fraction come from XML attributes, and
 * setProgressColor and setProgressPercent change them and redraw. In multi-part mode onDraw reads
 * one partPercents entry per part. setListPercentThreadDownload builds exactly partCount entries,
 * so it must run after setNumPart whenever the part count changes.
 */
package idm.internet.download.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.infinity.downloadmanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProgressView extends RelativeLayout {
    /**
     * Paints the one-pixel separators between segments in multi-part mode.
     */
    private Paint backgroundPaint;
    private Paint fillPaint;
    private int progressColor = 0;
    private int defaultProgressColor = 0;
    private int backgroundColorRes = R.color.transparent;
    private float progressFraction = 0.2F;
    /**
     * One fill fraction per part, indexed by part number and rebuilt by
     * setListPercentThreadDownload.
     */
    List<Float> partPercents = new ArrayList<Float>();
    /**
     * Set to 1 by initialize; any value of 1 or below selects single-bar drawing.
     */
    private int partCount;
    Context context;
    public ProgressView(Context context) {
        super(context);
        initialize(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressView(Context context, AttributeSet attrs, int defStyle,
                        int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // A ViewGroup skips onDraw by default; clearing this flag lets the bar paint.
        setWillNotDraw(false);
        partCount = 1;
        fillPaint = new Paint();
        backgroundPaint = new Paint();
        this.context = context;

        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
            try {
                // progressFraction is the single-bar fill fraction, which
                // defaults to 0.2. defaultProgressColor keeps the attribute color for
                // resetProgressColor.
                progressColor = typedArray.getInteger(R.styleable.ProgressView_progressColor, 0);
                defaultProgressColor = progressColor;
                progressFraction = typedArray.getFloat(R.styleable.ProgressView_progressFraction, 0.2f);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(progressColor);

        float w = getWidth();
        float h = getHeight();

        // Single-bar mode: for example, width 300 and fraction 0.2 fill x = 0..60.
        if(partCount<=1){
            canvas.drawRect(0, 0, w*progressFraction, h, fillPaint);
        }else {
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(context.getResources().getColor(backgroundColorRes));

            // Example: width 300 and 3 parts give stepSize 100. If part 0 is full, a part 1 at 0.5
            // fills 100..150; otherwise a separator covers 100..101 and the fill covers 101..151.
            float stepSize =  w/partCount;
            for(int i=0;i<partCount;i++){
                // Part 0, and any part that follows a full part, is drawn without a separator, so
                // a run of finished parts looks continuous.
                if(i==0)
                    canvas.drawRect(i*stepSize, 0, i*stepSize+partPercents.get(i)* stepSize, h, fillPaint);
                else if(partPercents.get(i-1)==1.0f)
                    canvas.drawRect(i * stepSize, 0, i * stepSize + partPercents.get(i)*stepSize, h, fillPaint);
                else{
                    //boundary line
                    canvas.drawRect(i*stepSize, 0, i*stepSize+1, h, backgroundPaint);
                    //part progress line
                    canvas.drawRect(i*stepSize+1, 0, i*stepSize+1+partPercents.get(i)* stepSize, h, fillPaint);
                }
            }
        }
    }

    /**
     * Does not invalidate, so the restored color appears on the next redraw.
     */
    public void resetProgressColor(){
        progressColor = defaultProgressColor;
    }

    public void setProgressColor(int newProgressColor){
        progressColor=newProgressColor;
        invalidate();
        requestLayout();
    }

    public void setProgressPercent(float newProgressPercent){
        progressFraction=newProgressPercent;
        invalidate();
        requestLayout();
    }

    /**
     * A null map, or a part index missing from the map, gives 0 for that part; keys at or above
     * partCount are ignored. It does not invalidate.
     */
    public void setListPercentThreadDownload(Map<Integer,Float> newPercents){
        partPercents.clear();
        if(newPercents==null){
            for(int i=0;i<partCount;i++){
                partPercents.add(0.0f);
            }
        }else{
            for(int i=0;i<partCount;i++){
                if(!newPercents.containsKey(i))
                    partPercents.add(0f);
                else
                    partPercents.add(newPercents.get(i));
            }
        }
    }

    /**
     * Does not rebuild partPercents, so call setListPercentThreadDownload after this before the
     * next multi-part draw.
     */
    public void setNumPart(int n){
        partCount = n;
    }
}
