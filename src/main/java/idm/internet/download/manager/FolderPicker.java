/*
 * A file-system browser that returns one chosen path to the activity that started it. open
 * rebuilds two lists in step: entries holds the File for each row and the adapter holds its label,
 * so a row's position indexes both. The current folder is kept in folder, which open, the up
 * button and the select button all share. open has to run after onCreate has set up the views and
 * the adapter.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.infinity.downloadmanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user walk the folders from the "path" extra: a tap on a subfolder opens it, "up" goes
 * to the parent and "select" returns the open folder as the String extra "result". Started with
 * the "type" extra 114 (import of links) it lists the files too, and a tap on a file returns it.
 */
public class FolderPicker extends AppCompatActivity {
    /**
     * The "type" extra value that also lists files, so that tapping a file ends the pick.
     */
    private static final int TYPE_IMPORT_FILE = 114;

    private File folder;
    private boolean pickFile;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_picker);
        pickFile = getIntent().getIntExtra("type", 0) == TYPE_IMPORT_FILE;
        String path = getIntent().getStringExtra("path");
        // With no "path" extra, browsing starts at the root, "/".
        folder = new File(path == null ? "/" : path);
        pathText = (TextView) findViewById(R.id.path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes entries directly, because open always adds to entries and
                // to the adapter together.
                File entry = entries.get(position);
                if (entry.isDirectory()) {
                    open(entry);
                } else {
                    finishWith(entry);
                }
            }
        });
        findViewById(R.id.action_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root, getParentFile is null, so up does nothing there.
                if (folder.getParentFile() != null) {
                    open(folder.getParentFile());
                }
            }
        });
        findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(folder);
            }
        });
        open(folder);
    }

    private void open(File dir) {
        folder = dir;
        pathText.setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // listFiles returns null for an unreadable folder or a path that is not a directory. The
        // list then stays empty, but the path is still shown.
        File[] files = dir.listFiles();
        if (files != null) {
            // File's natural order compares path names, so rows are sorted by name with folders
            // and files mixed.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are always listed, and files only in file mode. A folder's label ends in
                // "/" so it can be told apart from a file.
                if (file.isDirectory() || pickFile) {
                    entries.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    private void finishWith(File picked) {
        // The caller reads the absolute path from the "result" extra.
        setResult(RESULT_OK, new Intent().putExtra("result", picked.getAbsolutePath()));
        finish();
    }
}
