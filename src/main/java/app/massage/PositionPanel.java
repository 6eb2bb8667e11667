/*
 * Shows a grid of position images inside a parent view and opens a PictureController for the
 * tapped position. show attaches the inflated panel, then waits until the grid is laid out so that
 * cell sizes come from its measured width; hide and handleBack detach the panel again. Static
 * helpers locate or decode position images, preferring a copy under files/oMassage and falling
 * back to the bundled assets.
 */
package app.massage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.syvimex.usermanual.PictureController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PositionPanel {

    // * Fields
    private static int columnCount = 3;
    /**
     * Shared by all panels; while autoColumns is on, show sets 3 columns for any screen width.
     */
    private static boolean autoColumns = true;
    private Context context;
    private ViewGroup parent;
    PictureController userManual;

    private LayoutInflater inflater;
    private View rootView;
    private GridView gridView = null;
    public boolean shown = false;
    private PositionAdapter adapter;

    // * Ctor
    public PositionPanel(Context _context) {
        context = _context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(2131296261, null);
    }

    private DisplayMetrics metrics;

    // * Statics
    public static Bitmap loadPositionBitmap(Context _context, int _index) throws IOException {
        // Uses the base name, e.g. positions_1.png, from the cache directory, else opens that name
        // at the asset root, not under the image subfolder; a missing asset throws IOException.
        String imageFileName = PositionNames.POSITION_IMAGE_NAMES[_index] + ".png";
        File imageDirectory = new File(_context.getFilesDir().getPath() + "/oMassage/");
        if (!imageDirectory.exists())
            imageDirectory.mkdirs();
        String cacheImagePath = imageDirectory.getPath() + "/" + imageFileName;
        File cacheImageFile = new File(cacheImagePath);
        if (cacheImageFile.exists()) {
            return BitmapFactory.decodeFile(cacheImagePath);
        } else {
            // Read from assetManager
            AssetManager assetMan = _context.getResources().getAssets();
            InputStream bitmapInputStream = assetMan.open(imageFileName);
            try {
                // The finally block closes the asset stream even when decoding throws.
                return BitmapFactory.decodeStream(bitmapInputStream);
            } finally {
                bitmapInputStream.close();
            }
        }
    }

    public static Bitmap loadPositionBitmapVariant(Context _context, int _index, int _variantIndex) throws IOException {
        String imageFileName;
        // Variant 0 picks the base name and any other value the "_1" name that ImageLoader uses,
        // so index 2 with variant 1 resolves to positions_3_1.png.
        if(_variantIndex == 0)
            imageFileName = PositionNames.POSITION_IMAGE_NAMES[_index] + ".png";
        else
            imageFileName = PositionNames.POSITION_IMAGE_NAMES[_index] + "_1.png";
        File imageDirectory = new File(_context.getFilesDir().getPath() + "/oMassage/");
        if (!imageDirectory.exists())
            imageDirectory.mkdirs();
        String cacheImagePath = imageDirectory.getPath() + "/" + imageFileName;
        File cacheImageFile = new File(cacheImagePath);
        if (cacheImageFile.exists()) {
            return BitmapFactory.decodeFile(cacheImagePath);
        } else {
            // Read from assetManager
            AssetManager assetMan = _context.getResources().getAssets();
            InputStream bitmapInputStream = assetMan.open("Acupuncture/img/del/" + imageFileName);

            try {
                return BitmapFactory.decodeStream(bitmapInputStream);
            } finally {
                bitmapInputStream.close();
            }
        }
    }

    /**
     * Only builds the path, creating the directory as a side effect; the file need not exist.
     */
    public static String getCachedImagePath(Context _context, String _positionName) {
        String imageFileName = _positionName + ".png";
        File imageDirectory = new File(_context.getFilesDir().getPath() + "/oMassage/");
        if (!imageDirectory.exists())
            imageDirectory.mkdirs();
        return imageDirectory.getPath() + "/" + imageFileName;
    }

    // * Methods
    public boolean handleBack() {
        // Returns false when the back press closed the open picture view and true otherwise,
        // removing the panel first if it is shown.
        if (shown) {
            if (userManual.attached) {
                userManual.detach();
                return false;
            }
            parent.removeView(rootView);
            shown = false;
        }
        return true;
    }

    public void hide() {
        if (shown) {
            parent.removeView(rootView);
            shown = false;
        }
    }

    public void clearGrid() {
        if (gridView != null) {
            // show finds the grid again from rootView, so it still works after this.
            gridView.setAdapter(null);
            gridView = null;
        }
    }

    public void show(ViewGroup _parent) {
        parent = _parent;

        gridView = (GridView)rootView.findViewById(2131165388);

        metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp, e.g. 1080 px at density 3 is 360 dp.
        int widthDp = (int)(metrics.widthPixels / metrics.density);
        if (autoColumns) {
            if (widthDp < 480)
                columnCount = 3;
            else
                columnCount = 3;
            gridView.setNumColumns(columnCount);
        }

        // Created before shown becomes true, so handleBack and the selection callback find a
        // controller.
        userManual = new PictureController(context);
        // Draw image selection pane
        _parent.addView(rootView);
        // shown becomes true as soon as rootView is attached, so hide or handleBack can remove it
        // even before the posted runnable runs.
        shown = true;
        // Posting waits until the grid has been laid out, so getWidth returns its measured width
        // rather than 0.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                if (autoColumns)
                    gridView.setNumColumns(columnCount);

                int itemWidth = gridView.getWidth() / columnCount;
                // Example: a 1080 px wide grid gives 360 px cells and 396 px tall images.
                int imageHeight = (int)(itemWidth * 1.1f);
                // No item list is given; the adapter sizes itself from the name table.
                adapter = new PositionAdapter(context, null, itemWidth, imageHeight);
                adapter.setListener(new PositionSelectListener() {
                    @Override
                    public void onPositionSelected(int _position) {
                        // Opens the controller for the tapped index inside the parent that hosts
                        // the panel.
                        userManual.attach(parent, _position);
                    }
                });
                gridView.setAdapter(adapter);
            }
        });
    }


}
