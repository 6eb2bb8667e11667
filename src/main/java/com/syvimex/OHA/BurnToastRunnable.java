/*
 * Shows the burn-succeeded toast on whatever thread runs it; BurnWorker posts it to the dialog's
 * main-thread handler because the worker itself runs on a background thread.
 */
package com.syvimex.OHA;

import android.widget.Toast;

class BurnToastRunnable implements Runnable {
    final BurnWorker worker;

    BurnToastRunnable(BurnWorker burnWorker) {
        worker = burnWorker;
    }

    @Override
    public void run() {
        Toast.makeText(worker.owner.context, R.string.msg_update_burn_ok_reboot, Toast.LENGTH_SHORT).show();
    }
}
