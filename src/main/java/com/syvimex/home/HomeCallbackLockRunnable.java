/*
 * Runnable that copies a callback snapshot's page index, lock flag and device id into the Home
 * fragment lock, passing true last and printing any exception.
 */
package com.syvimex.home;

class HomeCallbackLockRunnable implements Runnable{

    final HomeManagerCallback callback;

    HomeCallbackLockRunnable(HomeManagerCallback b1) {callback = b1;}

    @Override
    public void run() {
        try {
            ((Home)callback.homeManager.context).setFragmentLock(callback.pageIndex, callback.locked, callback.devId, true);
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
}
