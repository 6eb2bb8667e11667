package com.syvimex.home;

/**
 * Run flags. The controller page's own: isActive is set while a run is on. HomeManager's: running
 * while a device run is on (or a locked device holds it), paused while Home is paused.
 */
public class RunState {
    public boolean isActive;
    public boolean running;
    public boolean paused;
}
