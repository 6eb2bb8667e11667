/*
 * Shows a message string as a short Android toast, using the owning view's context.
 */
package com.syvimex.usermanual;

import android.widget.Toast;

class ToastTask extends UserManualView.MessageTask {
    final UserManualView owner;

    ToastTask(UserManualView owner, String str) {
        // The qualified super call binds the inner MessageTask to its enclosing UserManualView
        // instance.
        owner.super(str);
        this.owner = owner;
    }
    public void run() {
        Toast.makeText(owner.context, text, Toast.LENGTH_SHORT).show();
    }
}
