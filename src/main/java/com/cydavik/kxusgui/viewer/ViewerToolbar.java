/*
 * Builds a toolbar on the host window's shell with resume, pause, thumbnail and settings items,
 * each passed with one of the host's actions to bindAction. The thumbnail item is a check item
 * kept in a field so its checked state can be changed later.
 */
package com.cydavik.kxusgui.viewer;

import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolItem;

public final class ViewerToolbar extends ToolBarPanel {

    private final ToolItem thumbnailItem;

    public ViewerToolbar(PortScannerWindow host) {
        super(host.getShell());
        bindAction(host.getResumeAction(), createItem("toolbar_play.png", Localization.translate("Resume")));
        bindAction(host.getPauseAction(), createItem("toolbar_pause.png", Localization.translate("Pause")));
        new ToolItem(toolBar, SWT.SEPARATOR);
        this.thumbnailItem = createItem(SWT.CHECK, "toolbar_thumbnails.png", Localization.translate("Show Thumbnail Images"), null);
        // The check item starts checked before it is bound to the thumbnails action.
        this.thumbnailItem.setSelection(true);
        bindAction(host.getThumbnailsAction(), thumbnailItem);
        bindAction(host.getSettingsAction(), createItem("toolbar_settings.png", Localization.translate("Settings"), Localization.translate("Scanner Settings ...")));
    }

    /**
     * Changes only the checked state. In SWT, setSelection sends no selection event, so this call
     * alone does not notify the item's selection listeners.
     */
    public final void setThumbnailsSelected(boolean selected) {
    	this.thumbnailItem.setSelection(selected);
    }

}
