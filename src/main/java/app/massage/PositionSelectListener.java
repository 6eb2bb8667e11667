/*
 * Callback that receives the index of the grid position a user taps.
 */
package app.massage;

public interface PositionSelectListener {
    public void onPositionSelected(int _position);
}
