/*
 * Loads classpath resources that sit under this class's package: SWT images, zoom-aware SWT
 * images, the raw text of image files, HTML text and AWT cursors. Image and cursor names are
 * resolved under the package's img folder and HTML names under its html folder, each as an
 * absolute classpath path. A resource that cannot be found is logged as a warning through ErrorLog
 * and reported as a null result, so callers must check for null.
 */
package com.cydavik.kxusgui.res;

import com.cydavik.kxusgui.util.StringUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;

import nn.pp.logging.ErrorLog;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class ResourceLoader {
	private ResourceLoader() { }

	/**
	 * For "x.png" this gives "/com/cydavik/kxusgui/res/img/x.png", an absolute classpath path.
	 */
	private static String imagePath(final String path) {
		return new StringBuilder()
			.append('/')
			.append(ResourceLoader.class.getPackage().getName().replace('.', '/'))
			.append("/img/")
			.append(path)
			.toString();
	}
	
	/**
	 * An empty path gives null without a classpath lookup; otherwise getResourceAsStream gives
	 * null when nothing exists at the img path.
	 */
	private static InputStream openImageStream(final String path) {
		if (StringUtils.isEmpty(path)) {
			return null;
		}
		
		return ResourceLoader.class.getResourceAsStream(imagePath(path));
	}
	
	public static Image loadImage(final Display display, final String path) {
		InputStream is = null;
		
		if ((is = openImageStream(path)) != null) {
			// The caller owns the returned SWT Image and must dispose it.
			return new Image(display, is);
		}
		
		ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to load image ").append(path).toString());
		
		return null;
	}
	
	public static Image loadScalableImage(final Display display, final String path) {
		try {
			return new Image(display, (final int zoom) -> {
				
				InputStream is = null;
				
				if (!StringUtils.isEmpty(path)) {
					String suffix = null;
					if (zoom == 200) {
						suffix = "@2x";
					} else if (zoom == 150) {
						suffix = "@1.5x";
					}
					
					String modified = path;
					if (suffix != null) {
						final int lastDot = modified.lastIndexOf('.');
						if (lastDot != -1) {
							modified = modified.substring(0, lastDot) + suffix + modified.substring(lastDot);
						}
					}
					
					is = ResourceLoader.class.getResourceAsStream(
							new StringBuilder() 
							.append('/')
							.append(ResourceLoader.class.getPackage().getName().replace('.', '/'))
							.append("/img/")
							.append(modified)
							.toString());
				}
				
				return (is != null) ? new ImageData(is) : null;
			});
		} catch (final Exception ex) {
			// Any exception raised while SWT builds the Image from the provider ends up here as a
			// warning and a null result.
			ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to load image ").append(path).toString());
		}
		
		return null;
	}
	
	/**
	 * Reads a file from the img folder as text; a missing file and a read error both log a warning
	 * and return null, the read error with its exception attached.
	 */
	public static String loadImageText(final String path) {
		InputStream is = null;
		
		if ((is = openImageStream(path)) != null) {
			try {
				return StringUtils.readText(is);
			} catch (IOException ex) {
				ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to image ").append(path).toString(), ex);
			}
		} else {
			ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to load image ").append(path).toString());
		}

		return null;
	}
	
	/**
	 * HTML files live under the html folder next to img, e.g.
	 * "/com/cydavik/kxusgui/res/html/a.html".
	 */
	private static String loadHtmlFile(final String path, final String charset) {
		InputStream is = null;
			
		if (!StringUtils.isEmpty(path)) {
			is = ResourceLoader.class.getResourceAsStream(
				new StringBuilder()
				.append('/')
				.append(ResourceLoader.class.getPackage().getName().replace('.', '/'))
				.append("/html/")
				.append(path)
				.toString());
		}
			
		if (is != null) {
			try {
				return StringUtils.readTextWithCharset(is, charset);
			} catch (final IOException ex) {
				ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to load HTML file ").append(path).toString(), ex);
			}
		} else {
			ErrorLog.getLogger().log(Level.WARNING, new StringBuilder("Failed to load HTML file ").append(path).toString());
		}
			
		return null;
	}
	
	public static String loadHtmlText(final String path) {
		// ISO8859_1 maps every byte to one character, so the file can be scanned for its declared
		// charset before its real encoding is known.
		String original = loadHtmlFile(path, "ISO8859_1");
		
		if (original != null) {
			final String charsetTag = "charset=";
			int pos = -1;
			// For text containing charset=UTF-8" the value runs from just after "charset=" up to
			// the next double quote, giving "UTF-8", and the file is read again with that charset.
			if ((pos = original.indexOf(charsetTag)) != -1) {
				final int valueStart = pos + charsetTag.length();
				int valueEnd = -1;
				
				if ((valueEnd = original.indexOf('"', valueStart)) != -1) {
					final String detectedCharset = original.substring(valueStart, valueEnd);
					String reloaded = null;
					/*
					 * try to load again using detected charset
					 */
					if ((reloaded = loadHtmlFile(path, detectedCharset)) != null) {
						original = reloaded;
					}
				}
			}
		}
		
		// This is the ISO8859_1 text when no charset= followed by a quote exists or the second
		// read gave null, and null only when the first read failed.
		return original;
	}
	
	public static Cursor loadCursor(final String path, final String name) {
		String resPath = null;
		URL url = null;
		java.awt.Image img = null;
		
		// imagePath never returns null, so the chain stops only on a missing resource URL; the
		// cursor's hotspot is the image's top-left corner.
		if ((resPath = imagePath(path)) != null 
			&& (url = ResourceLoader.class.getResource(resPath)) != null 
			&& (img = Toolkit.getDefaultToolkit().getImage(url)) != null) {
			return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), name);
			
		}
		
		ErrorLog.getLogger().log(
				Level.WARNING, 
				new StringBuilder("Failed to load cursor file ")
					.append(path)
					.toString());
		
		return null;
	}
}
