/*
 * Shows a panel message as a short toast in the panel's context when run.
 */
package com.syvimex.webctrl;

import android.widget.Toast;

class PanelToastTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    PanelToastTask(OhaWebPanel p, String msg) {
        p.super(msg);
        panel = p;
    }

    @Override
    public void run() {
        Toast.makeText(panel.context, text, Toast.LENGTH_SHORT).show();
    }
}
