/*
 * Callback with an id-taking, boolean-returning onEvent and an argument-free onAction.
 */
package com.syvimex.home;

public interface ActionCallback {
    public boolean onEvent(int _nEventID);
    public void onAction();
}
