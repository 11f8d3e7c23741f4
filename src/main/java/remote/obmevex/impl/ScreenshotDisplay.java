package remote.obmevex.impl;

import java.awt.Image;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Display that exposes methods to get snapshots of the screen
 * 
 */
public class ScreenshotDisplay extends DisplayBase {

	/**
	 * Handed out by getLock. This class never takes the lock itself.
	 */
	private ReadWriteLock lockHandle = new ReentrantReadWriteLock();
	/**
	 * Set by drawRegion and cleared by stopCapture. While it is false, getScreenshot returns null
	 * without calling the provider.
	 */
	private boolean capturing = false;
	private ScreenshotProvider screenshotProvider = null;
	
	public ScreenshotDisplay(Logger log, DispatcherHub dh) {
		super(log, dh);
	}
	

	@Override
	public final void drawRegion(Image image, int x, int y, int width, int height) {
		// The image argument is not drawn. Capture is switched on and the region is repainted
		// instead.
		capturing  = true;
		repaintRegion(x, y, width, height);
    }
	
	@Override
	protected final void stopCapture(){
		capturing = false;
	}
	
	@Override
    public ReadWriteLock getLock() {
    	return lockHandle;
    }

	@Override
	public final void setScreenshotProvider(final ScreenshotProvider sp) {
		this.screenshotProvider = sp;
	}
    
	@Override
    protected final Image getScreenshot() {    	
        	try {
        		if (capturing){
        			// A provider failure, including a provider never set, is logged and yields
        			// null.
        			return screenshotProvider.takeScreenshot();
        		}
        		else {
        			return null;
        		}
        		
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot get screenshot image", e);
				return null;
			}
    }
}
