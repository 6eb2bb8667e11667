/*
 * Appends a web command to the floating window's messages on the main thread, for onWebClick calls
 * made off that thread.
 */
package com.syvimex.webctrl;

import com.syvimex.home.FloatingWindowManager;

class CmdTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    CmdTask(OhaWebPanel p, String msg) {
        p.super(msg);
        panel = p;
    }

    @Override
    public void run() {
        FloatingWindowManager.floatingView.addMessage(text);
    }
}
