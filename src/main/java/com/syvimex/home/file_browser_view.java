/*
 * Lets the user walk folders under a root path passed in the starting intent and pick a file,
 * whose name and full path become the activity's result. listDirectory rebuilds two parallel
 * lists, display names and full paths, so one list position indexes both. Below the base folder
 * the first two rows are the base and parent entries, and back navigation walks up through the
 * parent entry. The storage icon switches the root among mounted volumes listed by StorageManager
 * through reflection. Without that list it falls back to external storage or the second volume
 * path.
 */
package com.syvimex.home;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class file_browser_view extends ListActivity {
    private Context context;
    int caseType;
    private String basePath = "/";
    String rootPath;
    /**
     * Parallel to pathList: entry i is the text shown, and pathList entry i is where a click on it
     * leads.
     */
    private List fileList = null;
    private List pathList = null;
    String currentPath = "";
    private String[] volumePaths;
    /**
     * Which volume path the storage icon chose last; moved on each time its listener runs.
     */
    private int volumeIndex = 0;
    private TextView titleView = null;
    private ImageView backButton = null;

    private void listDirectory(String path) {
        this.titleView.setText(path);
        this.fileList = new ArrayList();
        this.pathList = new ArrayList();
        File fileDir = new File(path);
        File[] files = fileDir.listFiles();
        // The base folder gets no back rows; anywhere else row 0 leads to the base and row 1 to
        // the parent, or to the folder itself when it has none, and onBackPressed reads that row.
        if (!path.equals(this.basePath)) {
            this.fileList.add("b1");
            this.pathList.add(this.basePath);
            this.fileList.add("b2");
            this.pathList.add(fileDir.getParent() != null ? fileDir.getParent() : path);
        }
        // listFiles gives null for a path it cannot read, leaving only the back rows; entries keep
        // the order listFiles returns.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                this.fileList.add(file.getName());
                this.pathList.add(file.getPath());
            }
        }
        setListAdapter(new FileListAdapter(this, this.fileList, this.pathList));
    }

    private String[] getVolumePaths() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        StorageManager storageManager = (StorageManager) getSystemService("storage");
        // getVolumePaths is reached by reflection, so if the method is missing it throws and the
        // caller treats that as having no volume list.
        return (String[]) StorageManager.class.getMethod("getVolumePaths", new Class[0]).invoke(storageManager, new Object[0]);
    }

    public String getSecondaryStoragePath2() {
        try {
            StorageManager storageManager = (StorageManager) getSystemService("storage");
            this.volumePaths = (String[]) StorageManager.class.getMethod("getVolumePaths", new Class[0]).invoke(storageManager, new Object[0]);
            // Index 1 is the second volume; with one volume the out-of-range index is caught and
            // null is returned.
            return this.volumePaths[1];
        } catch (Exception e) {
            Log.e("TENS", "getSecondaryStoragePath() failed", e);
            return null;
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        if (AppConfig.logEnabled) {
            Log.d("tag", "path : current " + this.currentPath + " root:" + this.rootPath);
        }
        // The title shows the listed folder. The base listing has no parent row, and the filesystem
        // root's parent row leads back to itself, so back leaves there.
        if (!this.currentPath.equals(this.rootPath) && !this.titleView.getText().toString().equals(this.basePath)
                && !this.titleView.getText().toString().equals(this.pathList.get(1))) {
            // Example: while /sdcard/Music/Rock is listed, row 1 holds /sdcard/Music, which
            // becomes current and is listed next.
            this.currentPath = (String) this.pathList.get(1);
            if (AppConfig.logEnabled) {
                Log.d("tag", "path : set after current " + this.currentPath + " root:" + this.rootPath);
            }
            listDirectory(this.currentPath);
            return;
        }
        super.onBackPressed();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();
        setContentView(R.layout.file_browser);
        Intent intent = getIntent();
        new Bundle();
        Bundle extras2 = intent.getExtras();
        // Root path and case come from the intent extras; the first listing is the root plus a
        // slash, which equals basePath, so it shows no back rows.
        String stringExtra = extras2.getString("rootPath");
        this.rootPath = stringExtra;
        this.basePath = stringExtra;
        this.basePath = stringExtra + "/";
        this.caseType = extras2.getInt("case");
        this.titleView = (TextView) findViewById(R.id.file_path);
        listDirectory(this.basePath);
        ImageView imageView = (ImageView) findViewById(R.id.sd_card);
        this.backButton = imageView;
        imageView.setOnTouchListener(new View.OnTouchListener() { // from class: com.syvimex.home.file_browser_view.1
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View arg0, MotionEvent arg1) {
                boolean hasVolumePaths = true;
                try {
                    file_browser_view.this.volumePaths = file_browser_view.this.getVolumePaths();
                } catch (Exception ex) {
                    hasVolumePaths = false;
                    ex.printStackTrace();
                    // Without a volume list the root toggles: from external storage it moves to
                    // the second volume if one is found, and from anywhere else it returns to
                    // external storage.
                    if (Environment.getExternalStorageDirectory().toString().equals(file_browser_view.this.rootPath)) {
                        String path = file_browser_view.this.getSecondaryStoragePath2();
                        if (path == null) {
                            // No second volume found, so the listener returns without changing the
                            // root.
                            return false;
                        }
                        file_browser_view.this.rootPath = path;
                        Log.d("tag", "path : sd: " + file_browser_view.this.rootPath);
                    } else {
                        file_browser_view.this.rootPath = Environment.getExternalStorageDirectory().toString();
                    }
                }
                if (hasVolumePaths) {
                    // cycle through the mounted storage volumes
                    switch (file_browser_view.this.volumeIndex) {
                        case 0:
                            // Example: with three volumes the index runs 0, 1, 2, 0; with two it
                            // runs 0, 1, 0; with one it stays 0.
                            file_browser_view.this.volumeIndex = file_browser_view.this.volumePaths.length > 1 ? 1 : 0;
                            break;
                        case 1:
                            if (file_browser_view.this.volumePaths.length != 2) {
                                file_browser_view.this.volumeIndex = 2;
                                break;
                            } else {
                                file_browser_view.this.volumeIndex = 0;
                                break;
                            }
                        case 2:
                            file_browser_view.this.volumeIndex = 0;
                            break;
                    }
                    file_browser_view.this.rootPath = file_browser_view.this.volumePaths[file_browser_view.this.volumeIndex];
                }
                Log.d("tag", "path : " + file_browser_view.this.rootPath);
                // The new root becomes the base folder, so its listing has no back rows.
                file_browser_view.this.basePath = file_browser_view.this.rootPath + "/";
                file_browser_view.this.listDirectory(file_browser_view.this.basePath);
                return false;
            }
        });
    }

    @Override // android.app.ListActivity
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The clicked position indexes pathList directly, so the two back rows resolve to the base
        // and parent paths.
        this.currentPath = (String) this.pathList.get(position);
        if (AppConfig.logEnabled) {
            Log.d("tag", "onListItemClick:" + this.currentPath);
        }
        File file = new File(this.currentPath);
        // Folders are listed in place; anything else ends the activity with result code 1, the
        // name under FileName and the full path under rootPath.
        if (file.isDirectory()) {
            try {
                listDirectory(this.currentPath);
                return;
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.dirOpenError), Toast.LENGTH_LONG).show();
                return;
            }
        }
        try {
            String newFileName = file.getName();
            // The result reuses the starting intent, so its original extras go back along with the
            // new ones.
            Intent intent = getIntent();
            Bundle output = new Bundle();
            intent.getExtras();
            output.putString("FileName", newFileName);
            output.putString("rootPath", this.currentPath);
            intent.putExtras(output);
            setResult(1, intent);
            finish();
        } catch (Exception e2) {
            Toast.makeText(this, getResources().getString(R.string.fileOpenError), Toast.LENGTH_LONG).show();
        }
    }
}
