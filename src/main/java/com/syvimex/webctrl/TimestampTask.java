/*
 * Appends the current minute and second to the task's message text when run, then posts the result
 * to the floating view.
 */
package com.syvimex.webctrl;

import com.syvimex.home.FloatingWindowManager;

import java.util.Calendar;
import java.util.Locale;

class TimestampTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    TimestampTask(OhaWebPanel p,String msg) {
        // MessageTask is an inner class of OhaWebPanel, so its constructor needs p as the
        // enclosing instance.
        p.super(msg);
        panel = p;
    }

    @Override
    public void run() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The values are not zero-padded: minute 5, second 7 gives ":5:7".
        String message=":" +calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
        message=text+message;
        FloatingWindowManager.floatingView.addMessage(message);
    }
}
