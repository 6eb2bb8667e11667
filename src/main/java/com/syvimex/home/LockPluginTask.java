/*
 * Applies a lock change in two steps: it sets the device lock for the manager's URL prefix, then
 * sets the Home fragment lock, printing any failure from the second step.
 */
package com.syvimex.home;

/**
 * 设置设备锁定后，更新 Home 的 Fragment 锁定状态。
 */
class LockPluginTask extends HomeManager.LockTask{

    final HomeManager homeManager;

    LockPluginTask(HomeManager m1, int c1, boolean b1, int d1) {
        m1.super(c1, b1, d1);
        homeManager = m1;
    }

    @Override
    public void run() {
        homeManager.deviceManager.setDeviceLock(homeManager.urlPrefix, isLock);
        try {
            ((Home)homeManager.context).setFragmentLock(deviceId, isLock, ohaId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
