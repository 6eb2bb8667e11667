/*
 * Sends one named command and its argument array to the content view's controller, bgWebCtrl;
 * sendDevReady runs it on a new thread. Any exception is printed and dropped.
 */
package com.syvimex.usermanual;

import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;

class JavaCmdTask extends UserManualView.CommandTask {
    final UserManualView owner;

    JavaCmdTask(UserManualView owner, String sJavaCmd, String[] sCombine) {
        owner.super(sJavaCmd, sCombine);
        this.owner = owner;
    }

    public void run() {
        try {
            OhaWebViewCtrl bgWebCtrl = owner.bgWebCtrl;
            if (bgWebCtrl != null){
                bgWebCtrl.runJavaCmd(this.cmd, this.args);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
}
