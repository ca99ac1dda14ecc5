/*
 * Builds a MyTextView from an attribute set carrying textStyle bold and checks that its typeface
 * style comes out as Typeface.BOLD, so the constructor must keep the style given in XML.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTextViewTest {
    @Test
    public void boldTextStyleFromXmlIsKept() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MyTextView view = new MyTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textStyle, "bold").build());
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle());
    }
}
