/*
 * Builds a view tree by hand and hands it to ImageZoomController with a 200x200 bitmap. The tree
 * holds a MATRIX-scaled image filling a RelativeLayout, a 100 px list pinned to the bottom, two
 * zoom buttons and two point buttons. The test checks three things in order. First, the initial
 * fit scale and horizontal centring. Second, that three zoom-in clicks multiply both the image
 * scale and the point buttons' width. Third, that a touch drag shifts the matrix translation by
 * the finger's movement and moves the point buttons along with it.
 */
package app.icon;

import static com.syvimex.home.HomeStarter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvimex.home.Home;
import com.syvimex.home.HomeStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageZoomControllerTest {

    /**
     * Reads all nine matrix entries, so that scale (MSCALE_X) and translation (MTRANS_X, MTRANS_Y)
     * can be compared.
     */
    private static float[] values(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both down time and event time are now; the last argument is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void zoomAndDragMoveTheImageAndItsPointButtons() {
        Home home = HomeStarter.start(true);
        RelativeLayout container = new RelativeLayout(home);
        ImageView image = new ImageView(home);
        // MATRIX scale type makes the view draw with the image matrix the controller sets, which
        // is the matrix values() reads.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        ListView list = new ListView(home);
        ImageButton zoomIn = new ImageButton(home);
        ImageButton zoomOut = new ImageButton(home);
        Button[] points = {new Button(home), new Button(home)};
        container.addView(image, new RelativeLayout.LayoutParams(-1, -1));
        RelativeLayout.LayoutParams below = new RelativeLayout.LayoutParams(-1, 100);
        below.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(list, below);
        for (Button b : points) container.addView(b);
        home.setContentView(container);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        image.setImageBitmap(bitmap);

        new ImageZoomController(home, home.getResources().getDisplayMetrics(), image, bitmap, zoomIn, zoomOut,
                points, list, new float[][]{{100, 50}, {100, 50}}, container);
        // Runs posted work, so the controller's initial fit is applied before the matrix is read.
        idle();
        DisplayMetrics dm = home.getResources().getDisplayMetrics();
        // The expected fit is the smaller of width/200 and (three fifths of the height minus
        // 20)/200, with integer division before the subtraction. For example, a 320x470 screen
        // gives min(1.6, (282 - 20)/200 = 1.31) = 1.31.
        float fit = Math.min(dm.widthPixels / 200f, (dm.heightPixels * 3 / 5 - 20) / 200f);
        assertEquals(fit, values(image)[Matrix.MSCALE_X], 1e-4);
        // Horizontally centred: the unused width, width minus 200 * fit, is split evenly between
        // both sides.
        assertEquals((dm.widthPixels - 200 * fit) / 2, values(image)[Matrix.MTRANS_X], 1e-3);
        assertEquals(View.VISIBLE, points[0].getVisibility());
        assertEquals(50, points[0].getLayoutParams().width);

        // The expected 1.331 equals 1.1 cubed. The point width then goes from 50 to 50 * 1.331 =
        // 66.55, which the assertion expects truncated to 66.
        for (int i = 0; i < 3; i++) zoomIn.performClick();
        assertEquals(fit * 1.331f, values(image)[Matrix.MSCALE_X], 1e-4);
        assertEquals(66, points[0].getLayoutParams().width);

        float[] before = values(image);
        int left = ((RelativeLayout.LayoutParams) points[0].getLayoutParams()).leftMargin;
        // A drag from (100, 100) to (90, 95) is a move of (-10, -5). The translation must shift by
        // the same amount, and the first point button's left margin must decrease.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 90, 95);
        touch(image, MotionEvent.ACTION_UP, 90, 95);
        assertEquals(before[Matrix.MTRANS_X] - 10, values(image)[Matrix.MTRANS_X], 1e-3);
        assertEquals(before[Matrix.MTRANS_Y] - 5, values(image)[Matrix.MTRANS_Y], 1e-3);
        assertTrue(((RelativeLayout.LayoutParams) points[0].getLayoutParams()).leftMargin < left);
    }
}
