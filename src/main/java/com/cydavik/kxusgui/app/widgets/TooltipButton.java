/*
 * A push button whose tooltip text goes through StringUtils.wrap with width 60, is stored for a
 * TooltipHelper tied to a shared HoverTracker, and is also set as the native tooltip.
 */
package com.cydavik.kxusgui.app.widgets;

import com.cydavik.kxusgui.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public final class TooltipButton extends ImageButton implements TooltipHelper.TooltipOwner {	
    private String tooltipText = null;
    private final TooltipHelper tooltipHelper;

    private TooltipButton(Composite parent, HoverTracker hoverTracker, int style) {
        super(parent, SWT.PUSH);
        tooltipHelper = new TooltipHelper(hoverTracker, this);
    }

    public TooltipButton(Composite parent, HoverTracker hoverTracker) {
        this(parent, hoverTracker, SWT.PUSH);
    }

    @Override
	protected final void checkSubclass() {
        // don't do subclass check
    }

    @Override
    public final void setToolTipText(String text) {
        text = StringUtils.wrap(text, 60);
        // The text is stored before the helper refresh, so getToolTipText already returns the new
        // text while the refresh runs.
        tooltipText = text;
        tooltipHelper.refresh();
        super.setToolTipText(text);
    }

    @Override
    public final String getToolTipText() {
        return tooltipText;
    }
}
