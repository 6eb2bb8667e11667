/*
 * Opens the manual's lists by sending page commands through queryValue on Home's manual fragment,
 * then clicks into a point's detail, the positions grid and its viewer. PictureDisplay is also
 * started on its own, from static fields on oMassageApp. Pictures are told apart by their top-left
 * pixel, which counts as gray when its red, green and blue values match. Back handling is checked
 * one layer at a time.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.massage.PositionPanel;

import com.syvimex.home.HomeStarter;
import com.syvimex.home.oMassageApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The pictures: a point's in its details, the manual's grid of positions opening the viewer, and
 * the same viewer as an Activity. The placeholder pictures are gray for the plain variant and
 * coloured for the "_1" one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewerTest {

    /**
     * overrideExecutor sets a static executor in Robolectric's AsyncTask shadow, so it is reset
     * after each case or the inline runner would carry into the next.
     */
    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    private static int pixel(View root) {
        return pixel(root, R.id.img_display);
    }

    /**
     * Reads the top-left pixel of the ImageView's bitmap; the cast fails for any drawable that is
     * not a BitmapDrawable.
     */
    private static int pixel(View root, int id) {
        ImageView image = (ImageView) root.findViewById(id);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    private static boolean isGray(int color) {
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    @Test
    public void aPointsPictureSwitchesBetweenGrayAndColour() {
        fra_user_manual_main manual = HomeStarter.start(true).userManualFragment;
        manual.webCallback.queryValue(-1, -1, "oha://userManual_0_Headache");
        shadowOf(Looper.getMainLooper()).idle();
        ListView points = (ListView) manual.container.findViewById(R.id.user_manual_list2);
        // Row 1 is clicked with a freshly made row view, and the detail that opens becomes the
        // container's last child.
        points.performItemClick(points.getAdapter().getView(1, null, points), 1, 1);
        View detail = manual.container.getChildAt(manual.container.getChildCount() - 1);
        assertTrue(!isGray(pixel(detail, R.id.image_text)));
        // The text-mode button swaps in a gray picture, and the image-mode button brings back the
        // coloured one.
        detail.findViewById(R.id.rb_acupoint_text_mode).performClick();
        assertTrue(isGray(pixel(detail, R.id.image_text)));
        detail.findViewById(R.id.rb_acupoint_image_mode).performClick();
        assertTrue(!isGray(pixel(detail, R.id.image_text)));
    }

    /** The manual's positions mode, with the grid over its lists; the grid's thumbnails load at once. */
    private fra_user_manual_main openPositions() {
        // The executor runs each task at once on the calling thread, so thumbnails load inside
        // getView instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        fra_user_manual_main manual = HomeStarter.start(true).userManualFragment;
        manual.webCallback.queryValue(-1, -1, "oha://userManual_9");
        shadowOf(Looper.getMainLooper()).idle();
        return manual;
    }

    @Test
    public void positionsModeOpensTheGridWhoseCellOpensItsPicture() {
        fra_user_manual_main manual = openPositions();
        ViewGroup parent = manual.container;
        GridView grid = (GridView) parent.findViewById(R.id.position_grid);
        // The grid has 13 position cells. getView on the first four starts their loads, and idling
        // the looper runs what those loads post back.
        assertEquals(13, grid.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            grid.getAdapter().getView(i, null, grid);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Cell 2 opens the viewer, which the container takes as its last child.
        grid.getAdapter().getView(2, null, grid).performClick();
        View viewer = parent.getChildAt(parent.getChildCount() - 1);
        int third = pixel(viewer);
        assertTrue(!isGray(third));
        // btnPrev shows a different coloured picture, and checking btn_gray then shows a gray one.
        viewer.findViewById(R.id.btnPrev).performClick();
        int fourth = pixel(viewer);
        assertTrue(!isGray(fourth));
        assertNotEquals(third, fourth);
        ((RadioGroup) viewer.findViewById(R.id.segmented_fixed)).check(R.id.btn_gray);
        assertTrue(isGray(pixel(viewer)));

        // back closes the viewer first, then the grid, then the lists
        assertEquals(false, manual.manualPanel.handleBack());
        // handleBack returns false for each inner layer it closes, and the closed layer's views
        // are gone from the container afterwards.
        assertEquals(null, parent.findViewById(R.id.img_display));
        assertEquals(false, manual.manualPanel.handleBack());
        assertEquals(null, parent.findViewById(R.id.position_grid));
        // With only the lists left the panel is still attached, and this last back returns true.
        assertTrue(manual.manualPanel.attached);
        assertEquals(true, manual.manualPanel.handleBack());
    }

    @Test
    public void theListsBackIconClosesTheGridAndItsPicture() {
        fra_user_manual_main manual = openPositions();
        GridView grid = (GridView) manual.container.findViewById(R.id.position_grid);
        grid.getAdapter().getView(0, null, grid).performClick();
        // The lists' back icon closes the grid and its open picture together, leaving the
        // container with no children.
        manual.manualPanel.backButton.performClick();
        assertEquals(0, manual.container.getChildCount());
    }

    @Test
    public void viewerActivityShowsTheSelectedPictureAndSwipes() throws Exception {
        // PictureDisplay takes its picture, name and index from these static fields, so they are
        // set before the activity is built; the first pixel shown must be this bitmap's.
        oMassageApp.bitmap = PositionPanel.loadPositionBitmapVariant(org.robolectric.RuntimeEnvironment.getApplication(), 4, 1);
        oMassageApp.text = "positions_5_1";
        oMassageApp.value = 4;
        ActivityController<PictureDisplay> controller = Robolectric.buildActivity(PictureDisplay.class).setup().visible();
        PictureDisplay display = controller.get();
        View root = display.getWindow().getDecorView();
        int fifth = pixel(root);
        assertEquals(oMassageApp.bitmap.getPixel(0, 0), fifth);

        // a drag over half the screen width to the left brings the next picture
        View image = root.findViewById(R.id.img_display);
        long now = SystemClock.uptimeMillis();
        int width = display.getResources().getDisplayMetrics().widthPixels;
        // The drag runs from 10 px short of the right edge to x = 10 in 50 ms, a leftward move of
        // the width minus 20 px.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        assertNotEquals(fifth, pixel(root));

        // In the activity, btnNext finishes it.
        root.findViewById(R.id.btnNext).performClick();
        assertTrue(display.isFinishing());
    }

    @Test
    public void theViewersToggleWorksOnThePictureThatNextBrought() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        oMassageApp.bitmap = PositionPanel.loadPositionBitmapVariant(app, 4, 1);
        oMassageApp.text = "positions_5_1";
        oMassageApp.value = 4;
        PictureDisplay display = Robolectric.buildActivity(PictureDisplay.class).setup().visible().get();
        View root = display.getWindow().getDecorView();
        // Starting from index 4, btnPrev brings picture 5 in variant 1; checking btn_color then
        // shows variant 0 of that same picture.
        root.findViewById(R.id.btnPrev).performClick();
        assertEquals(PositionPanel.loadPositionBitmapVariant(app, 5, 1).getPixel(0, 0), pixel(root));
        ((RadioGroup) root.findViewById(R.id.segmented_fixed)).check(R.id.btn_color);
        assertEquals(PositionPanel.loadPositionBitmapVariant(app, 5, 0).getPixel(0, 0), pixel(root));
    }
}
