/*
 * Runs a page's Java command on the panel's background web view controller, if it has one, and
 * prints any failure instead of throwing it.
 */
package com.syvimex.webctrl;

class PanelJavaCmdTask extends OhaWebPanel.CommandTask {
    final OhaWebPanel panel;

    PanelJavaCmdTask(OhaWebPanel p, String cmd, String[] args) {
        // The qualified call p.super makes p the outer instance of the inner CommandTask.
        p.super(cmd, args);
        this.panel = p;
    }

    @Override
    public void run() {
        try {
            if (this.panel.bgWebViewCtrl != null) {
                this.panel.bgWebViewCtrl.runJavaCmd(this.cmd, this.args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
