/*
 * Feeds MinuteTouchListener one synthetic touch on a fresh TextView and reads back the text it
 * leaves. The cases cover step size, direction, wrap-around within 1 to 60, and which touch
 * actions step at all.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinuteTouchListenerTest {

    /**
     * add chooses up or down, and stepOne a step of one rather than ten. A new TextView per call
     * keeps the cases from sharing state, and only the event's action matters here.
     */
    private static String press(boolean add, boolean stepOne, String from, int action) {
        TextView minutes = new TextView(RuntimeEnvironment.getApplication());
        minutes.setText(from);
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        new MinuteTouchListener(add, stepOne, minutes).onTouch(minutes, event);
        return minutes.getText().toString();
    }

    @Test
    public void stepsWrapWithinOneToSixty() {
        assertEquals("06", press(true, true, "5", MotionEvent.ACTION_DOWN));
        assertEquals("01", press(true, true, "60", MotionEvent.ACTION_DOWN));
        assertEquals("60", press(false, true, "01", MotionEvent.ACTION_DOWN));
        // Ten-steps land on the next or previous multiple of ten (23 to 30, 23 to 20). They wrap
        // 60 up to 01 and 10 down to 60, and every result is padded to two digits.
        assertEquals("30", press(true, false, "23", MotionEvent.ACTION_DOWN));
        assertEquals("01", press(true, false, "60", MotionEvent.ACTION_DOWN));
        assertEquals("20", press(false, false, "23", MotionEvent.ACTION_DOWN));
        assertEquals("60", press(false, false, "10", MotionEvent.ACTION_DOWN));
        // only the press steps: holding or releasing leaves the value
        assertEquals("23", press(true, true, "23", MotionEvent.ACTION_UP));
    }
}
