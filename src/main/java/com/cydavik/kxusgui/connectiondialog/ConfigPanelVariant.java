/*
 * Display page built on the given session window, passing false to DisplayPage's constructor.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

public final class ConfigPanelVariant extends DisplayPage {
	public ConfigPanelVariant(final KvmSessionWindow window) {
		super(window, false);
	}
}
