package com.cydavik.kxusgui.viewer.mouse;

/**
 * Callback for mouse events
 */
public interface MouseCallback {
    /**
     * Called shortly after a single click of a button, unless the click turns
     * into a double click or the button was held down for a second
     * 
     * @param aButton
     *            the mouse button which was clicked
     */
    void onClick(int aButton);

    /**
     * Called when the left mouse button is double clicked
     */
    void onDoubleClick();
}
