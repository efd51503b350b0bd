/*
 * Callback that receives the new checked state after a toggle.
 */
package app.ui;

public interface OnToggleListener {
    void onToggled(boolean checked);
}
