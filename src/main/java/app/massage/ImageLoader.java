/*
 * Loads position images into ImageViews off the main thread, backed by a memory cache and a copy
 * of each asset in app-private storage. loadImage starts a LoadImageTask for the position name
 * plus "_1"; the task tries the shared LruCache, then the file under files/oMassage, copying it
 * out of the assets first if it is missing. It decodes the image scaled toward the requested size
 * and caches the result. The bitmap is set on the view on the main thread, where the task also
 * leaves the pending set. Both static fields are shared by every instance, and each new
 * ImageLoader replaces them.
 */
package app.massage;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
    // * Fields
    private static LruCache bitmapCache;
    private Resources resources;
    private Context context;
    /**
     * Holds each started task until its onPostExecute removes it, keeping running tasks
     * referenced.
     */
    private static Set pendingTasks;
    private String packageName;

    // * Ctor
    public ImageLoader(Context _context) {
        context = _context;
        resources = context.getResources();
        packageName = context.getPackageName();
        // maxMemory is the heap limit as a long; an eighth of it becomes the byte budget, e.g. a
        // 256 MB heap gives a 32 MB cache.
        final int maxMemory = (int)Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        bitmapCache = new LruCache(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object bitmap) {
                // Weighing entries by pixel bytes makes the budget above a byte limit; an
                // ARGB_8888 bitmap of 360 by 396 weighs 570,240.
                return bitmapSize((String) key, (Bitmap) bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                int byteCount = bitmap.getByteCount();
                return byteCount;
            }
        };
        pendingTasks = new HashSet<LoadImageTask>();
    }

    // * Statics
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only an image larger than the target in some dimension is subsampled, by the larger
        // ratio rounded to the nearest integer. Example: 2000x1000 to 500x500 gives ratios 4.0 and
        // 2.0, so 4; a ratio of 1.4 rounds to 1 and leaves the image unscaled.
        if (height > reqHeight || width > reqWidth) {
// Calculate ratios of height and width to requested height and width
            final float ratioWidth =(float)width/reqWidth;
            final float ratioHeight = (float)height/reqHeight;

// Choose the larger ratio as inSampleSize value.
            inSampleSize = ratioWidth>ratioHeight ? Math.round(ratioWidth) : Math.round(ratioHeight);
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String pathName,
                                             int reqWidth, int reqHeight) {

// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

// Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

// Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    // * Methods
    private void cacheAssetImage(String _imageName, int _width, int _height) {
        // The copied file is decoded here and again by loadBitmap; putBitmap keeps the first entry
        // for the key.
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        File cacheFile = null;
        try {
            inputStream = openAssetStream(_imageName);
            // Write to local file path
            cacheFile = new File(getCacheFilePath(_imageName));
            outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
            byte[] buffer = new byte[1024];
            int length;
            // A null stream from openAssetStream throws on read and lands in the catch below.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                outputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy deletes the partial file and nulls cacheFile, so no decode follows and
            // the next load retries the copy.
            if (cacheFile != null) {
                cacheFile.delete();
                cacheFile = null;
            }
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (cacheFile != null) {
            Bitmap bitmap = decodeSampledBitmap(cacheFile.getPath(), _width, _height);
            if (bitmap != null) {
                putBitmap(_imageName, bitmap);
            }
        }
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened.
     */
    private InputStream openAssetStream(String _imageName) {
        AssetManager assetMan = resources.getAssets();
        // Open input stream
        InputStream inputStream = null;
        try {
            inputStream = assetMan.open("Acupuncture/img/del/" + _imageName + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Creates the directory if needed, so the returned path can be written at once.
     */
    private String getCacheFilePath(String _imageName) {
        File imageDirectory = new File(context.getFilesDir().getPath() + "/oMassage/");
        if (!imageDirectory.exists())
            imageDirectory.mkdirs();
        return imageDirectory.getPath() + "/" + _imageName + ".png";
    }

    /**
     * Index 0 loads positions_1_1; an index past the name table throws.
     */
    public void loadImage(int _index, ImageView _imageView, int _width, int _height) {
        LoadImageTask task = new LoadImageTask(_imageView, _width ,_height);
        pendingTasks.add(task);
        task.execute(new String[]{PositionNames.POSITION_IMAGE_NAMES[_index] + "_1"});
    }

    // * Caches
    public void putBitmap(String _key, Bitmap _bitmap) {
        // A later put for a key already present is ignored.
        if (getBitmap(_key) == null) {
            bitmapCache.put(_key, _bitmap);
        }
    }

    public Bitmap getBitmap(String _key) {
        return (Bitmap)bitmapCache.get(_key);
    }

    // * LoadImageTask class
    class LoadImageTask extends AsyncTask {
        private int width, height;
        private String key;
        private ImageView imageView;

        public LoadImageTask(ImageView _imageView, int _width, int _height) {
            imageView = _imageView;
            width = _width;
            height = _height;
        }

        /**
         * On a failed copy no file exists, the decode returns null and nothing is cached.
         */
        private Bitmap loadBitmap(String _imageName, int _maxWidth, int _maxHeight) {
            // Get cached image path
            String cachePath = getCacheFilePath(_imageName);
            File cacheImage = new File(cachePath);
            if (!cacheImage.exists()) {
                // Try to cache asset image
                cacheAssetImage(_imageName, _maxWidth, _maxHeight);
            }

            Bitmap bitmap = null;
            if (_imageName != null) {
                bitmap = decodeSampledBitmap(cacheImage.getPath(), _maxWidth, _maxHeight);
                if (bitmap != null) {
                    putBitmap(_imageName, bitmap);
                }
            }
            return bitmap;
        }

        /**
         * Memory is tried first, so a repeated load of the same position skips the disk.
         */
        protected Bitmap loadInBackground(String... positions) {
            key = positions[0];
            Bitmap bitmap = getBitmap(key);
            if (bitmap == null) {
                bitmap = loadBitmap(key, width, height);
            }
            return bitmap;
        }

        /**
         * A null result leaves the view's current image; the task leaves the pending set either
         * way.
         */
        protected void applyBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            pendingTasks.remove(this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            applyBitmap((Bitmap)result);
        }
    }
}
