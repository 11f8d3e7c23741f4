package com.cydavik.kxusgui.app.widgets;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.res.ResourceLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Button that takes its image from a key: a GTK icon at 16 px or a scalable resource image.
 */
public class ImageButton extends Button {
    /**
     * Creates a button with the given style.
     * 
     * @param parent the parent composite
     */
    public ImageButton(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Creates a push button.
     * 
     * @param parent the parent composite
     */
    public ImageButton(Composite parent) {
        this(parent, SWT.PUSH);
    }

    /**
     * SWT refuses subclasses of Button unless this check is overridden.
     */
    @Override
	protected void checkSubclass() {
        // don't do subclass check
    }

    private void applyImage(Image image) {
        // The loaded image is disposed together with the button.
        if (image != null) {
        	// set scalable image
            setImage(image);

            // add dispose listener
            addDisposeListener(e -> image.dispose());
        } else
            setImage(null);
    }
        
    public final void setImageKey(String imageKey) {
    	if (IconLoader.isGtkIcon(imageKey))
    		applyImage(IconLoader.getInstance().loadImage(getDisplay(), imageKey, 16));
    	else
    		applyImage(ResourceLoader.loadScalableImage(getDisplay(), imageKey));
    }
}
