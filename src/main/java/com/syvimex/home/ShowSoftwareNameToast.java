/*
 * Posted to mainHandler by SwitchToNextPage after the reload attempt. It reads the entry's title
 * by listIndex at run time and toasts that the next software was selected.
 */
package com.syvimex.home;

import android.widget.Toast;

class ShowSoftwareNameToast implements Runnable {
    final SwitchToNextPage parent;
    
    ShowSoftwareNameToast(SwitchToNextPage parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        String title = parent.listener.home.homeManager.deviceInfoList.get(parent.listIndex).title;
        Toast.makeText(parent.listener.home, "\"" +
                title +
                "\"" + parent.listener.home.getString(R.string.home_info_software_selected), Toast.LENGTH_SHORT).show();
    }
}
