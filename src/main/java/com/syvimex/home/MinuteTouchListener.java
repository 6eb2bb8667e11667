/*
 * Steps a minute value shown in a TextView when a touch begins, wrapping within 1 to 60. The value
 * is parsed again from the view's text on every event, so the displayed text is the source of
 * truth. Every event calls performClick on the view and is consumed.
 */
package com.syvimex.home;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class MinuteTouchListener implements View.OnTouchListener {

    protected boolean increase;
    protected boolean stepOne;
    protected int value;
    private TextView valueView;
    private Handler handler;
    protected int downCount;
    protected int downRepeat = 0;

    public MinuteTouchListener(boolean add, boolean stepOne, TextView textView) {
        this.increase = add;
        this.stepOne = stepOne;
        this.valueView = textView;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actoin = event.getAction();

        // Parsing runs for every action, so text that is not a number, such as an empty string,
        // throws NumberFormatException.
        value = Integer.valueOf(valueView.getText().toString());

        // Called for every action, including move and up, not just once per press.
        v.performClick();

        if (actoin == MotionEvent.ACTION_DOWN) {
            downCount = 0;//clear count
            downRepeat = 0;
            // Single steps wrap at both ends: 60 plus one becomes 61 and then 1, and 1 minus one
            // becomes 0 and then 60.
            if (stepOne) {
                if (increase) {
                    value = value + 1;
                    if (value > 60)
                        value = 1;
                } else {
                    value = value - 1;
                    if (value <= 0)
                        value = 60;
                }
            } else {
                if (increase) {
                    // Rounds up to the next multiple of ten. For example, 37 becomes 40, 40
                    // becomes 50, and 60 becomes 70, which then wraps to 1.
                    int mod = value % 10;
                    if (mod != 0) {
                        value = value + (10 - mod);
                    } else {
                        value = value + 10;
                    }
                    if (value > 60)
                        value = 1;
                } else {
                    // Rounds down to the previous multiple of ten. For example, 37 becomes 30, 30
                    // becomes 20, and 5 or 10 become 0, which then wraps to 60.
                    int mod = value % 10;
                    if (mod != 0) {
                        value = value - mod;
                    } else {
                        value = value - 10;
                    }
                    if (value <= 0)
                        value = 60;
                }
            }

            // Pads to two digits, so 5 is shown as "05".
            valueView.setText(String.format("%02d", value));
        }

        return true;
    }
}
