package com.syvimex.home;

/**
 * Run flags shared by the controller page: isActive is set while a run is on.
 */
public class RunState {
    public boolean isActive;
}
