/*
 * A canvas that paints one SWT image. The image is stretched to fill the canvas, centered at
 * natural size, or letterboxed to a fixed height-to-width ratio. setBufferedImage converts an AWT
 * BufferedImage pixel by pixel into SWT ImageData for direct, indexed and component color models,
 * then passes the result to setImage as an owned image. An owned image is disposed when it is
 * replaced or when the canvas is disposed; an image passed with dispose false is left to the
 * caller. All drawing happens in the paint listener.
 */
package com.cydavik.kxusgui.app.widgets;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageCanvas extends Canvas {
    /**
     * Height divided by width for the drawn area. 0 keeps no ratio, and the image fills the
     * canvas.
     */
    protected double aspectRatio = 0d;
    private int interpolation = SWT.DEFAULT;

    private Image image;
    private boolean aspectFit = true;
    /**
     * True when this canvas must dispose the current image itself.
     */
    private boolean ownsImage = false;

    public ImageCanvas(Composite parent, int style) {
        super(parent, style);

        /* add a dispose listener */
        addDisposeListener(e -> {
            /* dispose our image */
            if (image != null && ownsImage)
                image.dispose();
        });

        /* add a paint listener */
        addPaintListener(e -> paintImage(e.gc));
    }

    @Override
	protected void checkSubclass() {
        // don't do subclass check
    }

    /**
     * After this call, paintImage centers images smaller than the canvas at their natural size and
     * scales larger ones down to the canvas in that dimension.
     */
    public final void disableAspectFit(boolean flag) {
        aspectFit = false;
    }
    
    /**
     * Disposes the previous image if owned; the canvas owns the new image when dispose is true.
     */
    public final void setImage(Image image, boolean dispose) {
        /* dispose old image */
        if (this.image != null && ownsImage)
            this.image.dispose();

        /* set new image */
        this.image = image;
        // Ownership follows the latest call, so an image set with dispose false is never freed
        // here, even when it is replaced.
        this.ownsImage = dispose;
        redraw();
    }

    /**
     * A null image, or one whose color model is none of the three handled kinds, leaves data null
     * and clears the canvas.
     */
    public final void setBufferedImage(BufferedImage image) {
    	ImageData data = null;
        
        if (image != null) {
        	if (image.getColorModel() instanceof DirectColorModel) {
        		DirectColorModel colorModel = (DirectColorModel)image.getColorModel();
        		
        		// The palette reuses the AWT channel masks, so SWT pixel values keep the source's
        		// bit layout and depth.
        		PaletteData palette = new PaletteData(
        				colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
        		
        		// create SWT image with same depth
        		data = new ImageData(image.getWidth(), image.getHeight(), colorModel.getPixelSize(), palette);
        		
        		for (int y = 0; y < data.height; y++) {
        			for (int x = 0; x < data.width; x++) {
        				// getRGB returns packed ARGB in the default color space, so red, green and
        				// blue are taken from bits 16, 8 and 0 and packed again through the
        				// palette masks.
        				int rgb = image.getRGB(x, y);
        				
        				int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff));
        				data.setPixel(x, y, pixel);
        				
        				if (colorModel.hasAlpha()) {
        					// The unsigned shift keeps alpha in 0..255; e.g. 0x80FF0000 gives 128.
        					int alpha = rgb >>> 24;
        					data.setAlpha(x, y, alpha);
        				}        				
        			}        			
        		}
        	} else if (image.getColorModel() instanceof IndexColorModel) {
        		IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
        		
        		// The color tables are copied into an SWT indexed palette, so raster samples can
        		// be stored as palette indices unchanged.
        		byte[] red = new byte[colorModel.getMapSize()];
        		byte[] green = new byte[colorModel.getMapSize()];
        		byte[] blue = new byte[colorModel.getMapSize()];
        		
        		colorModel.getReds(red);
        		colorModel.getGreens(green);
        		colorModel.getBlues(blue);
        		
        		RGB rgb[] = new RGB[colorModel.getMapSize()];
        		
        		for (int i = 0; i < rgb.length; i++)
        			rgb[i] = new RGB(red[i] & 0xff, green[i] & 0xff, blue[i] & 0xff);
        		
        		PaletteData palette = new PaletteData(rgb);
    			
        		data = new ImageData(image.getWidth(), image.getHeight(), colorModel.getPixelSize(), palette);
    
        		// AWT reports -1 when there is no transparent index, and SWT also reads -1 as no
        		// transparent pixel.
        		data.transparentPixel = colorModel.getTransparentPixel();
        		
        		WritableRaster raster = image.getRaster();
        		int pixelArray[] = new int[1];

        		for (int y = 0; y < data.height; y++) {
        			for (int x = 0; x < data.width; x++) {
        				// Each pixel has one sample, its palette index, read into the
        				// single-element array.
        				raster.getPixel(x, y, pixelArray);        				        				
        				data.setPixel(x, y, pixelArray[0]);
        			}        			
        		}
        	} else if (image.getColorModel() instanceof ComponentColorModel) {
        		ComponentColorModel colorModel = (ComponentColorModel)image.getColorModel();
        		
        		/* 
        		 * The first three raster samples are taken as red, green and blue; a single grey
        		 * sample stands for all three.
        		 */
        		PaletteData palette = new PaletteData(0xFF, 0xFF00, 0xFF0000);
        		// A depth of at least 24 leaves room for three 8-bit channels even when the source
        		// is 8-bit grey.
        		data = new ImageData(image.getWidth(), image.getHeight(), Math.max(24, colorModel.getPixelSize()), palette);
        		// No value is treated as transparent; every pixel is a color.
        		data.transparentPixel = -1;
        		WritableRaster raster = image.getRaster();
        		int[] pixelArray = new int[4];
        		
        		for (int y = 0; y < data.height; y++) {
        			for (int x = 0; x < data.width; x++) {
                        raster.getPixel(x, y, pixelArray);
                        if (raster.getNumBands() == 1) {
                            pixelArray[1] = pixelArray[2] = pixelArray[0];
                        }
        				int pixel = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));
        				data.setPixel(x, y, pixel);
        			}        			
        		}
        	}
        }
        
        // The converted image is always owned by the canvas and freed with it or on the next
        // setImage.
        setImage((data != null) ? new Image(getDisplay(), data) : null, true);        
    }
    
    public final void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
        redraw();
    }
    
    /**
     * Fills the whole canvas with the background color, then draws the full image into a target
     * rectangle chosen by the fit mode.
     */
    protected void paintImage(GC gc) {
        Point size = getSize();
        
        gc.setInterpolation(interpolation);

        /* paint background */
        gc.setBackground(getBackground());
        gc.fillRectangle(0, 0, size.x, size.y);

        /* paint image */
        if (image != null) {
            /* paint image */
            Rectangle bounds = image.getBounds();
            // These defaults stretch the image over the whole canvas, which is the result with
            // aspect fit on and a ratio of 0.
            int x = 0;
            int y = 0;
            int width = size.x;
            int height = size.y;

            if (!aspectFit) {
                // center image inside canvas
                if (bounds.width < width) {
                    // E.g. an image 100 wide on a canvas 400 wide gives x = (400-100)/2 = 150 and
                    // a drawn width of 100.
                    x = (width - bounds.width) / 2;
                    width = bounds.width;
                }

                if (bounds.height < height) {
                    y = (height - bounds.height) / 2;
                    height = bounds.height;
                }
            } else if (aspectRatio != 0d) {
                // calculate desired aspect ratio
                if (((double)height) / width < aspectRatio) {
                    // screen too wide
                    x = (width - (int)(height / aspectRatio)) / 2;
                    // E.g. canvas 400x100, aspect ratio 0.5: 100/400 = 0.25 < 0.5, so width = 100/0.5 =
                    // 200 and x = (400-200)/2 = 100.
                    width = (int)(height / aspectRatio);
                } else if (((double)height) / width > aspectRatio) {
                    // screen too high
                    y = (height - (int)(width * aspectRatio)) / 2;
                    // E.g. canvas 400x300, aspect ratio 0.5: 300/400 = 0.75 > 0.5, so height = 400*0.5 =
                    // 200 and y = (300-200)/2 = 50.
                    height = (int)(width * aspectRatio);
                }
            }
            // The source rectangle is always the whole image; all scaling comes from the
            // destination rectangle.
            gc.drawImage(image, 0, 0, bounds.width, bounds.height, x, y, width, height);        
        }
    }
}
