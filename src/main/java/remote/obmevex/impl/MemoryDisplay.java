/*
 * An off-screen RenderView that draws regions into a BufferedImage and hands out copies of it,
 * while accepting most view settings without acting on them. The buffer and its Graphics are
 * created by setSize or hide, both through recreateBuffer. One of those two must run before
 * drawRegion or dispose is called. captureImage, drawRegion, setSize and hide all synchronize on
 * the private lock object, so a snapshot is never taken while the buffer is being replaced or
 * drawn into.
 */
package remote.obmevex.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReadWriteLock;

import javax.swing.JComponent;

import nn.pp.obmevex.model.Callback;
import nn.pp.obmevex.DeviceController.Alignment;

public final class MemoryDisplay implements RenderView {

	/**
	 * Null until setSize or hide runs, as is graphics.
	 */
	private BufferedImage buffer;
	private Graphics graphics;
	private Object lock = new Object();
	/**
	 * Defaults to 640x480 and is replaced only by setSize. captureImage reads it to size its copy,
	 * and drawRegion reads it to restore the full clip.
	 */
	private Dimension size = new Dimension(640,480);
	
	@Override
	public final void configureInput(boolean localInput, boolean allowed, Dimension maxSize) { }
	@Override
	public final void setMaxSize(Dimension size) { }

	@Override
    public final void setLocked(boolean locked) { }
    
	@Override
    public final void setShown(boolean shown) { }
    
	@Override
    public final void setBackground(Color color) { }
	@Override
    public final void setForeground(Color color) { }
    
	@Override
    public final void setOpacityLevel(int level) { }
    
	@Override
	public final void setTextFont(Font font) { }
	@Override
	public final void setText(String text) { }
	@Override
	public final String getRendererName() {	return "Memory"; }
	@Override
	public final void setTextAlignment(Alignment align) { }
	@Override
	public final void setTextPadding(int padding) { }
	@Override
	public final int getFrameRate() { return 0; }
	
	@Override
    public final void loadSetting(String id, String value) { }
	@Override
    public final ReadWriteLock getLock() { return null; }
	@Override
	public final JComponent getComponent() { return null; }
	@Override
	public final void setScreenshotProvider(final ScreenshotProvider provider) { }
	
	
	/**
	 * Builds a new TYPE_INT_RGB image of the current size and copies the buffer's top-left area of
	 * that size into it, under the lock. Callers therefore get a snapshot that later drawRegion
	 * calls do not alter. For example, with size 800x600 the source and destination rectangles are
	 * both (0,0)-(800,600), which gives a 1:1 copy.
	 */
	public final BufferedImage captureImage(Rectangle rect){
		synchronized (lock) {
			Rectangle bounds = new Rectangle(0, 0, size.width, size.height);
			BufferedImage i = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
			Graphics g = i.getGraphics();
			g.drawImage(buffer, 0, 0, bounds.width, bounds.height, 
					bounds.x, bounds.y, 
					bounds.x+bounds.width, bounds.y+bounds.height, null);
			return i;
		}
	}
	
	
	@Override
    public final BufferedImage getImage() {
    	// Each call returns a fresh snapshot of the whole area.
    	return captureImage(null);
    }
	@Override
    public final void hide() {
    	synchronized (lock) {
    		// Replaces the buffer with a blank 640x480 one, dropping what was drawn. The size
    		// field keeps its previous value.
    		recreateBuffer(new Dimension(640,480));
    	}
    }
    
	@Override
    public final void drawRegion(Image image, int x, int y, int width, int height) {
    	synchronized (lock) {
    		// The clip limits drawing to the given rectangle, while the image is placed at 0,0. So
    		// only the part of image inside the rectangle is copied, at the same coordinates. For
    		// example, x=100, y=50, width=20, height=10 copies image pixels 100..119 by 50..59.
    		graphics.setClip(x,y,width,height);
        	graphics.drawImage(image, 0, 0, null);
        	// Restores a clip that covers the whole size, so the shared graphics does not keep
        	// this region's clip for the next call.
        	graphics.setClip(0,0,size.width, size.height);			
		}
    }

	@Override
    public final void showMessage(String msg, int timeout, boolean buffering) {
    	//NOP
    }
    
	@Override
    public final void setSize(final Dimension size) {
    	synchronized (lock) {
    		// Stores a copy, so later changes to the caller's Dimension do not alter size. The
    		// buffer is then rebuilt at the new size, which loses any earlier drawing.
    		this.size = new Dimension(size.width, size.height);
    		recreateBuffer(size);
    	}
    }
    
    /**
     * Replaces the buffer and its Graphics together, so drawRegion always draws into the current
     * buffer.
     */
    private void recreateBuffer(Dimension size){
    	buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    	graphics = buffer.getGraphics();
    }
        
	@Override
    public final void dispose() {
    	// Releases the current Graphics. A later setSize or hide creates a new one for drawRegion.
    	graphics.dispose();
    }

	@Override
	public final void setSuspended(boolean suspended) {
	}


	@Override
	public final void setCallback(Callback callback) {

	}

}
