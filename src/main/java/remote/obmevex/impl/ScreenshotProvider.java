/*
 * Interface for a source that returns a BufferedImage snapshot each time takeScreenshot is called.
 */
package remote.obmevex.impl;

import java.awt.image.BufferedImage;

public interface ScreenshotProvider
{
	public BufferedImage takeScreenshot();
}
