/*
 * Draws a ProgressView built from XML attributes onto a 100x10 bitmap and samples two pixels. With
 * colour red and fraction 0.5, x=45 lies in the filled half and must be red, while x=55 lies past
 * the 50-pixel mark and must stay 0, fully transparent.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.infinity.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressViewTest {
    @Test
    public void colourAndFractionFromXmlAreDrawn() {
        ProgressView view = new ProgressView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progressColor, "#ff0000").addAttribute(R.attr.progressFraction, "0.5").build());
        view.layout(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(45, 5));
        assertEquals(0, bitmap.getPixel(55, 5));
    }
}
