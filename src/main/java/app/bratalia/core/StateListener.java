/*
 * Two-method listener for start and stop notifications, with no arguments.
 */
package app.bratalia.core;

public interface StateListener {
abstract public void onStart();
abstract public void onStop();
}
