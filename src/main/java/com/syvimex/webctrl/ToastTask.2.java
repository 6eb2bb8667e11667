package com.syvimex.webctrl;

import android.widget.Toast;

class ToastTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    ToastTask(OhaWebPanel p, String msg) {
        p.super(msg);
        panel = p;
    }

    @Override
    public void run() {
        Toast.makeText(panel.context, text, Toast.LENGTH_SHORT).show();
    }
}
