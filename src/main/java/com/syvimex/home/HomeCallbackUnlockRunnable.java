/*
 * Runnable that sets the Home fragment lock for a snapshot's page and device, passing true as the
 * lock flag and false last, printing any failure.
 */
package com.syvimex.home;

class HomeCallbackUnlockRunnable implements Runnable{

    final HomeManagerCallback callback;

    HomeCallbackUnlockRunnable(HomeManagerCallback b1) {callback = b1;}

    @Override
    public void run() {
        try {
            ((Home)callback.homeManager.context).setFragmentLock(callback.pageIndex, true, callback.devId, false);
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
}
