/*
 * Worker-thread step started by showView when it gets an empty URL. It loads the local default
 * page into the foreground controller and then starts the device-ready sequence. Any exception is
 * only printed.
 */
package com.syvimex.webctrl;

class LocalLoadTask extends OhaWebPanel.MessageTask {
    final OhaWebPanel panel;

    LocalLoadTask(OhaWebPanel p,String url) {
        p.super(url);
        panel = p;
    }

    @Override
    public void run() {
        try {
            panel.fgWebViewCtrl.runUrlLoadLocal(text);
            panel.startDevReadyThread(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
