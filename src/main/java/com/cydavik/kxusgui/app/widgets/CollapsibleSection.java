/*
 * Wraps a composite in its own SWT ExpandBar holding a single ExpandItem, so the section's content
 * can be folded under a titled header that may carry an image. Layout data set on the section goes
 * to the bar, and a GridData is also remembered. On expand, the bar gets a copy whose minimum
 * width fits the content; on collapse, it gets a copy with the saved minimum width. After either,
 * the shell is laid out again, then through nested asyncExec posts the section is raised and the
 * shell packed.
 */
package com.cydavik.kxusgui.app.widgets;

import com.cydavik.kxusgui.res.ResourceLoader;
import nn.pp.text.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public final class CollapsibleSection extends Composite implements ExpandListener {
	private ExpandBar expandBar;
	private ExpandItem expandItem;
	
	private GridData savedLayoutData;
	private int savedMinimumWidth;

    private CollapsibleSection(Composite parent, int flags, String text,
    		Image image, boolean mustDisposeImage) {
        // The section's real parent is a new ExpandBar created inside the caller's parent, so the
        // bar, not this composite, takes part in the caller's layout.
        super(new ExpandBar(parent, SWT.NONE), flags);
        expandBar = (ExpandBar)getParent();
        expandItem = new ExpandItem(expandBar, SWT.NONE);
        
        expandItem.setText(text);
        if (image != null) {
            expandItem.setImage(image);

            // Only images loaded by the section itself are owned, and they are freed along with
            // the item.
            if (mustDisposeImage)
            	expandItem.addDisposeListener(e -> image.dispose());
        }

        expandItem.setControl(this);
        expandBar.addExpandListener(this);
        
        // Removing the listener on dispose keeps expand events from reaching a disposed section.
        addDisposeListener(e -> expandBar.removeExpandListener(this));
    }

    /**
     * Creates a collapsible section with the given parent, text and scalable image.
     * 
     * @param parent
     *            the parent composite of this collapsible section
     * @param text
     *            the section's title text
     * @param imageKey
     *            the image's key
     */
    public CollapsibleSection(Composite parent, String text, String imageKey) {
    	// The loaded image is owned by the section and is disposed with its ExpandItem.
    	this(parent, SWT.NONE, text, ResourceLoader.loadScalableImage(parent.getDisplay(), imageKey), true);
    }

    /**
     * Creates a collapsible section with the given parent, text and no image.
     * 
     * @param parent
     *            the parent composite of this collapsible section
     * @param text
     *            the section's title text
     */
    public CollapsibleSection(Composite parent, int flags, String text) {
    	this(parent, flags, text, null, false);
    }

    @Override
    public final void setLayoutData(Object layoutData) {
    	// Only GridData is kept for later copying. Any other layout data clears the saved copy,
    	// and expand and collapse then only repack the shell.
    	if (layoutData instanceof GridData) {
            savedLayoutData = (GridData)layoutData;
            savedMinimumWidth = savedLayoutData.minimumWidth;
        } else
        	savedLayoutData = null;
        
        // Layout data goes to the bar because the bar is the direct child of the caller's
        // composite.
        expandBar.setLayoutData(layoutData);
    }
    
    /**
     * The first post raises the section above its siblings, and only from inside it is the shell
     * pack posted, so the pack runs after anything already queued. Exceptions in any step, such as
     * from a widget disposed in between, are swallowed.
     */
    private void repackShell() {
        try {
        	getDisplay().asyncExec(() -> {
        		try {
					this.moveAbove(null);
					
					getDisplay().asyncExec(() -> {
						try {
							getShell().pack();
						} catch (Exception e2) {
							
						}
					});
				} catch (Exception e) {
					
				}
        });
	} catch (Exception e) {
		
	}
}
    
    /**
     * Builds a new GridData from the saved one so the caller's object is never changed. It
     * requires savedLayoutData to be non-null.
     */
    private GridData copyLayoutData() {
    	GridData gd = new GridData();
                
        gd.exclude = savedLayoutData.exclude;
        gd.grabExcessHorizontalSpace = savedLayoutData.grabExcessHorizontalSpace;
        gd.grabExcessVerticalSpace = savedLayoutData.grabExcessVerticalSpace;
        gd.heightHint = savedLayoutData.heightHint;
        gd.horizontalAlignment = savedLayoutData.horizontalAlignment;
        gd.horizontalIndent = savedLayoutData.horizontalIndent;
        gd.horizontalSpan = savedLayoutData.horizontalSpan;
        gd.minimumHeight = savedLayoutData.minimumHeight;
        gd.minimumWidth = savedLayoutData.minimumWidth;
        gd.verticalAlignment = savedLayoutData.verticalAlignment;
        gd.verticalIndent = savedLayoutData.verticalIndent;
        gd.verticalSpan = savedLayoutData.verticalSpan;
        gd.widthHint = savedLayoutData.widthHint;
        
        return gd;
    }
    
    @Override
    public final void itemExpanded(ExpandEvent e) {
    	// this must all run later on the event thread.
        
    	getDisplay().asyncExec(() -> {
    		if (savedLayoutData != null) {
        		// Reading from the untouched saved GridData means collapse restores the caller's
        		// minimum width, not a widened one.
        		savedMinimumWidth = savedLayoutData.minimumWidth;
        		
        		GridData gd = copyLayoutData();
   
                // E.g. content preferring 250 px wide gives the bar a minimum width of 250, or 258
                // on Windows.
                gd.minimumWidth = computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                
                // on windows add 8 pixels to the minimum width
                if (Platform.isWindows())
                	gd.minimumWidth += 8;
                
                // The item height follows the content's preferred height, so the expanded content
                // is not cut off.
                expandItem.setHeight(computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

                // set new grid data on the expand bar
                expandBar.setLayoutData(gd);
                
                // Passing true, true recomputes sizes for every descendant of the shell, so the
                // bar's new size is picked up.
                getShell().layout(true, true);
                
                // force redraw of the children
                for (Control c : getChildren()) {
                	c.setVisible(false);
                	c.setVisible(true);
                }
        	}

            // Repacking also runs without a saved GridData, so the shell still resizes to the
            // expanded content.
            repackShell();
    	});
    }

    @Override
    public final void itemCollapsed(ExpandEvent e) {
    	// Unlike expanding, this runs directly inside the event callback rather than through
    	// asyncExec.
    	if (savedLayoutData != null) {
    		// reset grid data
    		GridData gd = copyLayoutData();            
            
    		gd.minimumWidth = savedMinimumWidth;
            expandBar.setLayoutData(gd);
            
            // The bar is laid out first so its own size reflects the collapse before the shell
            // recomputes.
            expandBar.layout();

            getShell().layout(true, true);
    	}

        repackShell();
    }
}
