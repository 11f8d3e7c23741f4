/*
 * Mouse callback that ignores every click and double click.
 */
package com.cydavik.kxusgui.viewer.mouse;

/**
 * No-op implementation
 */
public class NoOpMouseListener implements MouseCallback {
    @Override
    public void onClick(int aButton) {
    }

    @Override
    public void onDoubleClick() {
    }
}
