package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
}
