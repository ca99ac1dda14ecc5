/*
 * Checks that FolderPicker, opened on the folder in its "path" extra, lets a tapped row be entered
 * and returns the entered folder as the "result" string extra of its result intent.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.widget.ListView;

import com.infinity.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {
    @Test
    public void opensSubfolderAndReturnsIt() {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        // mkdirs creates both levels, so a is the root's only subfolder and is the row at position
        // 0.
        new File(root, "a/b").mkdirs();
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class,
                new Intent().putExtra("path", root.getPath())).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        picker.findViewById(R.id.select).performClick();
        assertEquals(new File(root, "a").getAbsolutePath(),
                shadowOf(picker).getResultIntent().getStringExtra("result"));
    }
}
