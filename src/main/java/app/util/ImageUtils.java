package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ImageUtils {

    /**
     * What view shows now, drawn into a bitmap whose longer side is at most maxSize pixels (a
     * page's screenshot to share); null while the view has no size.
     */
    public static Bitmap captureView(View view, int maxSize) {
        int width = view.getWidth(), height = view.getHeight();
        if (width <= 0 || height <= 0)
            return null;
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A drawable as a bitmap (a page icon DataMainList saves as PNG): a BitmapDrawable's own bitmap,
     * any other drawn at its intrinsic size (1 px when it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
