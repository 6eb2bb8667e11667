/*
 * Holds one int constant, layoutId, which other classes inline when compiled.
 */
package app.bluetooth.control;

public abstract class LayoutIds {
  public static final int layoutId = 2131492866;
}
