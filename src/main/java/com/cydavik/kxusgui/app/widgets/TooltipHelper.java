package com.cydavik.kxusgui.app.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the tooltip text of a button or tool item in a small popup below it while its
 * HoverTracker reports the cursor over it. Unlike the native tooltip this also works for disabled
 * items, so they can tell why they are disabled.
 */
public final class TooltipHelper {
	/**
	 * The widget whose tooltip is shown. Its bounds are relative to the HoverTracker's control.
	 */
	public interface TooltipOwner {
		String getToolTipText();

		Rectangle getBounds();

		Shell getShell();

		Display getDisplay();

		boolean isDisposed();

		void addDisposeListener(DisposeListener listener);
	}

	private final HoverTracker hoverTracker;
	private final TooltipOwner owner;
	private boolean hovered = false;
	private Shell popup;
	private Label popupLabel;

	/**
	 * Registers with the tracker until the owner is disposed.
	 */
	public TooltipHelper(HoverTracker hoverTracker, TooltipOwner owner) {
		this.hoverTracker = hoverTracker;
		this.owner = owner;
		hoverTracker.addHoverTarget(this);
		owner.addDisposeListener(e -> {
			if (!hoverTracker.getControl().isDisposed()) {
				hoverTracker.removeHoverTarget(this);
			}
			setHovered(false);
		});
	}

	public TooltipOwner getOwner() {
		return owner;
	}

	public void setHovered(boolean hovered) {
		if (this.hovered != hovered) {
			this.hovered = hovered;
			refresh();
		}
	}

	/**
	 * Shows the popup with the owner's current text while hovered, and hides it otherwise or when
	 * there is no text.
	 */
	public void refresh() {
		final String text = owner.isDisposed() ? null : owner.getToolTipText();
		if (!hovered || text == null || text.isEmpty()) {
			if (popup != null && !popup.isDisposed()) {
				popup.dispose();
			}
			popup = null;
			return;
		}
		if (popup == null || popup.isDisposed()) {
			popup = new Shell(owner.getShell(), SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS);
			final FillLayout layout = new FillLayout();
			layout.marginWidth = 4;
			layout.marginHeight = 2;
			popup.setLayout(layout);
			popup.setBackground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			popupLabel = new Label(popup, SWT.NONE);
			popupLabel.setBackground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			popupLabel.setForeground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		}
		popupLabel.setText(text);
		popup.pack();
		// just below the owner, in display coordinates
		final Rectangle bounds = owner.getBounds();
		final Point location = hoverTracker.getControl().toDisplay(bounds.x, bounds.y + bounds.height + 2);
		popup.setLocation(location);
		popup.setVisible(true);
	}
}
