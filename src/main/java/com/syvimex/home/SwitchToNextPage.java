/*
 * Background step of the list's next-version action: loads the software URL for pageId into the
 * web fragment at fragmentIndex on this thread, then posts ShowSoftwareNameToast to mainHandler.
 */
package com.syvimex.home;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class SwitchToNextPage implements Runnable {
    final HomeListListener listener;
    final int fragmentIndex;
    final int pageId;
    final int listIndex;
    
    SwitchToNextPage(HomeListListener listener, int fragmentIndex, int pageId, int listIndex) {
        this.listener = listener;
        this.fragmentIndex = fragmentIndex;
        this.pageId = pageId;
        this.listIndex = listIndex;
    }

    @Override
    public void run() {
        try {
            FragmentOhaWebCtrl ctrl = (FragmentOhaWebCtrl) listener.home.fragmentList.get(fragmentIndex);
            String softwareUrl = listener.home.homeManager.deviceManager.getSoftwareUrl(pageId);
            ctrl.loadSubDevPage(softwareUrl, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The toast is posted even when the load threw, because the catch only prints the stack
        // trace.
        listener.home.mainHandler.post(new ShowSoftwareNameToast(this));
    }
}
