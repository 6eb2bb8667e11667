/*
 * Posted to mainHandler by GoBackPage after the reload attempt. It reads the entry's title by
 * listIndex at run time and toasts that this software stepped back to the previous one.
 */
package com.syvimex.home;

import android.widget.Toast;

class ShowPreviousPageToast implements Runnable {
    final GoBackPage parent;
    
    ShowPreviousPageToast(GoBackPage parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        String title = parent.listener.home.homeManager.deviceInfoList.get(parent.listIndex).title;
        Toast.makeText(parent.listener.home, "\"" +
                title +
                "\" " + parent.listener.home.getString(R.string.home_info_software_selected_to_prev), Toast.LENGTH_SHORT).show();
    }
}
