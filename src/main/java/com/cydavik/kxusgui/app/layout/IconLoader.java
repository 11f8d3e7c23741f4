package com.cydavik.kxusgui.app.layout;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 *
 * Load icons from the system icon theme (GTK only) through reflection
 * on SWT's internal GTK classes.
 */
public final class IconLoader extends GtkBridge {
    /** Known icon names; the prefix marks them for IconLoader */
    public final static String ICON_INFORMATION;
    public final static String ICON_WARNING;
    public final static String ICON_ERROR;
    public final static String ICON_QUESTION;
    public final static String ICON_CANCEL;
    public final static String ICON_SAVE;
    public final static String ICON_CLOSE;
    public final static String ICON_OK;
    public final static String ICON_DELETE;
    public final static String ICON_REVERT;
    public final static String ICON_EXIT;
    public final static String ICON_FIND;
    public final static String ICON_CLEAR;
    public final static String ICON_GRAPHICS;
    public final static String ICON_RUN;
    public final static String ICON_HELP;
    public final static String ICON_REFRESH;
    public final static String ICON_INFORMATION_ALT;
    public final static String ICON_MEDIA;
    public final static String ICON_VOLUME;
    public final static String ICON_LOCK;
    public final static String PASSWORD_ICON;

    static {
        PASSWORD_ICON = prefixed("dialog-password");
        ICON_INFORMATION = prefixed("dialog-information");
        ICON_WARNING = prefixed("dialog-warning");
        ICON_ERROR = prefixed("dialog-error");
        ICON_QUESTION = prefixed("dialog-question");
        ICON_CANCEL = prefixed("gtk-cancel");
        ICON_SAVE = prefixed("document-save");
        ICON_CLOSE = prefixed("window-close");
        ICON_OK = prefixed("emblem-default");
        ICON_DELETE = prefixed("edit-delete");
        ICON_REVERT = prefixed("document-revert");
        ICON_EXIT = prefixed("application-exit");
        ICON_FIND = prefixed("edit-find");
        ICON_CLEAR = prefixed("edit-clear");
        ICON_GRAPHICS = prefixed("gnome-graphics");
        ICON_RUN = prefixed("system-run");
        ICON_HELP = prefixed("help-browser");
        ICON_REFRESH = prefixed("view-refresh");
        // Same icon name as ICON_INFORMATION.
        ICON_INFORMATION_ALT = prefixed("dialog-information");
        ICON_MEDIA = prefixed("media-optical");
        ICON_VOLUME = prefixed("audio-volume-medium");
        ICON_LOCK = prefixed("lock");
    }

    /** Names the dialogs use for the icons above */
    public final static String SAVE_ICON = ICON_SAVE;
    public final static String CANCEL_ICON = ICON_CANCEL;
    public final static String CLOSE_ICON = ICON_CLOSE;
    public final static String YES_ICON = ICON_OK;
    public final static String NO_ICON = ICON_CANCEL;
    public final static String ERROR_ICON = ICON_ERROR;
    public final static String WARNING_ICON = ICON_WARNING;
    public final static String INFORMATION_ICON = ICON_INFORMATION;
    public final static String QUESTION_ICON = ICON_QUESTION;
    public final static String ICON_QUIT = ICON_EXIT;
    public final static String ICON_AUDIO = ICON_VOLUME;
    public final static String AUDIO_ICON = ICON_VOLUME;
    public final static String ISO_ICON = ICON_MEDIA;
    public final static String CDROM_ICON = ICON_MEDIA;
    public final static String SMARTCARD_ICON = ICON_LOCK;
    public final static String HELP_ICON = ICON_HELP;
    public final static String SCAN_ICON = ICON_FIND;
    public final static String RESET_ICON = ICON_REVERT;
    public final static String CLEAR_ICON = ICON_CLEAR;
    public final static String DISCONNECT_ICON = ICON_DELETE;
    public final static String REINSERT_ICON = ICON_REFRESH;
    public final static String AUTO_SENSE_ICON = ICON_RUN;
    public final static String COLOR_ICON = ICON_GRAPHICS;

    /**
     * retrieve whether icon is a GTK icon
     * @return true icon is a GTK icon, else false
     */
    public static boolean isGtkIcon(String iconName) {
        // Null and unprefixed names are not GTK icons.
        return (iconName != null) && iconName.startsWith("___gkt_icon___");
    }

    /**
     * prefix icon name with ___gkt_icon___ if not already prefixed
     * @return String containing icon name
     */
    private static String prefixed(String tocheck) {
        // Idempotent: an already prefixed name is returned unchanged, so the prefix appears at
        // most once.
        if (!tocheck.startsWith("___gkt_icon___")) {
            return "___gkt_icon___"+tocheck;
        }
        return tocheck;
    }

    /** singleton loader */
    private static IconLoader instance = null;

    /**
     * @return singleton instance
     */
    public static IconLoader getInstance() {
        if (instance == null) {
            instance = new IconLoader();
        }
        return instance;
    }


    /**
     * Private constructor
     */
    private IconLoader() {
    }


    /**
     * Load a GTK icon as an SWT ImageData at the given size
     *
     * @return SWT Image data or null
     */
    private ImageData decodeIcon(String name, int size) {
        // Without the GTK classes, every icon load yields null.
        if ((gdkClass == null) || (gtkClass == null)) {
            return null;
        }

        try {
            // remove prefix if present
            name = name.replaceAll("___gkt_icon___", "");

            // The native call expects a NUL-terminated UTF-8 name; toUtf8 appends the terminating
            // zero byte.
            byte [] bytes = toUtf8(name);
            Object theme = gtkIconThemeGetDefault.invoke(null);

            // The result is a native pixbuf pointer; 0 means the theme has no such icon.
            long pixbuf = (Long)gtkIconThemeLoadIcon.invoke(null, theme,
                bytes, size, 0, 0);
			if (pixbuf == 0) {
			    return null;
			}

            // get the pixbuf properties
			int pixbuf_width = (Integer)pixbufWidth.invoke(null, pixbuf);
			int pixbuf_height = (Integer)pixbufHeight.invoke(null, pixbuf);
			int pixbuf_stride = (Integer)pixbufRowstride.invoke(null, pixbuf);
			boolean pixbuf_alpha = (Boolean)pixbufHasAlpha.invoke(null, pixbuf);
			long pixels = (Long)pixbufPixels.invoke(null, pixbuf);

			// get the pixel data
			byte[] data = new byte[pixbuf_stride*pixbuf_height];
			memmove.invoke(null, data, pixels, data.length);
			// The pixels now live in the Java array, so the native pixbuf can be released.
			gObjectUnref.invoke(null, pixbuf);

			// construct imagedata
			PaletteData palette;
			ImageData image;

			if (pixbuf_alpha) {
			    // Used for icons (they have alpha)
				palette = new PaletteData (0xFF000000, 0xFF0000, 0xFF00);
				image = new ImageData (pixbuf_width, pixbuf_height, 32, palette);

				// Move the alpha bytes into a separate mask
				byte [] maskData = new byte[pixbuf_stride*pixbuf_height];
				for (int y = 0; y < pixbuf_height; y++) {
					for (int x = 0; x < pixbuf_width; x++) {
						// maskData is packed at width bytes per row, while data uses the stride.
						// The alpha of pixel x=2 sits at byte y*stride+11.
						maskData[y * pixbuf_width + x] = data[y * pixbuf_stride + (x << 2) + 3];
						// The alpha byte is cleared in the pixel data; from here on only the
						// alphas array carries transparency.
						data[y * pixbuf_stride + (x << 2) + 3] = 0;
					}
				}

				// Set alpha channel
				image.setAlphas (0, 0, pixbuf_width*pixbuf_height, maskData, 0);

			} else {
			    // No alpha channel: plain 24-bit RGB
			    palette = new PaletteData (0xFF0000, 0xFF00, 0xFF);
				image = new ImageData (pixbuf_width, pixbuf_height, 24, palette);
			}

			// The pixbuf buffer and stride replace what the ImageData constructor computed, so
			// padded rows are read correctly.
			image.data = data;
			image.bytesPerLine = pixbuf_stride;

			return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Load a GTK icon as an SWT image at the given size
     *
     * @return SWT Image or null
     */
    public final Image loadImage(final Display display, final String name, final int size) {
        try {
        	return new Image(display, new ImageDataProvider() {
                @Override
                public ImageData getImageData(int zoom) {
                    // zoom is a percentage, so a size of 16 becomes 32 at zoom 200 and 24 at zoom
                    // 150 (integer division).
                    return decodeIcon(name, zoom*size/100);
                }
            });
        } catch (Exception e) {
            // Callers get null instead of an exception when the image cannot be created.
            return null;
        }
    }
}
