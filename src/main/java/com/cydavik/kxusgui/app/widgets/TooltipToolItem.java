/*
 * A toolbar item whose tooltip text, after StringUtils.wrap with width 60, is kept only in this
 * object and shown through a TooltipHelper tied to a shared HoverTracker. Unlike TooltipButton, it
 * never sets the native tooltip.
 */
package com.cydavik.kxusgui.app.widgets;

import com.cydavik.kxusgui.util.StringUtils;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool item whose tooltip is handled by a tooltip helper on hover.
 */
public final class TooltipToolItem extends ToolItem implements TooltipHelper.TooltipOwner {
    private String tooltipText = null;
    private final TooltipHelper tooltipHelper;

    public TooltipToolItem(ToolBar parent, HoverTracker hoverTracker, int style) {
        super(parent, style);
        tooltipHelper = new TooltipHelper(hoverTracker, this);        
    }
    
    /**
     * Supplies the shell of the toolbar that contains this item.
     */
    @Override
    public final Shell getShell() {
        return getParent().getShell();
    }

    @Override
	protected final void checkSubclass() {
        // don't do subclass check
    }

    @Override
    public final void setToolTipText(String text) {
        text = StringUtils.wrap(text, 60);
        // The text is stored before the refresh, so getToolTipText returns the new value while the
        // helper updates.
        this.tooltipText = text;
        tooltipHelper.refresh();
    }
    
    @Override
    public final String getToolTipText() {
    	return tooltipText;
    }
}
