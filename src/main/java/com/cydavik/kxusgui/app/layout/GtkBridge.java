/*
 * Looks up SWT's internal GTK, GDK, OS and Converter classes by reflection and caches the methods
 * and fields needed to call native GTK functions without compiling against SWT internals. Each
 * instance, including every subclass instance, repeats this lookup in the constructor. If a
 * required class, method or field is missing, the constructor prints the stack trace and sets
 * osClass and converterClass to null, which subclasses test before calling anything. Methods
 * matched only by name stay null when the running SWT lacks them.
 */
package com.cydavik.kxusgui.app.layout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Reflective access to SWT's internal GTK methods (icons, CSS styling,
 * shell border width)
 */
public class GtkBridge {
	/**
	 * Lazily created shared bridge, written only inside the synchronized instance().
	 */
	private static GtkBridge instance = null;

	/**
	 * Synchronized so that concurrent first calls build only one bridge.
	 */
	public synchronized static GtkBridge instance() {
		if (instance == null) {
			instance = new GtkBridge();
		}
		return instance;
	}

	protected Class<?> osClass;
	protected Class<?> gtkClass;
	protected Class<?> gdkClass;
	protected Class<?> converterClass;

	protected Method pixbufWidth;
	protected Method pixbufHeight;
	protected Method pixbufRowstride;
	protected Method pixbufHasAlpha;
	protected Method pixbufPixels;
	protected Method gObjectUnref;
	private Method g_free;
	protected Method memmove;

	private Method utf16ToUtf8;

	protected Method gdkScreenGetDefault;
	protected Method gtkCssProviderNew;
	protected Method gtkAddProviderForScreen;
	protected Method gtkCssProviderLoadFromData;
	private Method containerSetBorderWidth;

	protected Method gtkIconThemeGetDefault;
	protected Method gtkIconThemeLoadIcon;

	protected Method versionMethod;
	private Field gtkVersionField;

	protected Method wcsToMbcs;

	private Field shellHandleField;


	protected GtkBridge() {
		osClass = null;
		try {
			// On a platform without these GTK classes, Class.forName throws and the catch below
			// disables the bridge.
			osClass = Class.forName("org.eclipse.swt.internal.gtk.OS");
			gdkClass = Class.forName("org.eclipse.swt.internal.gtk.GDK");
			gtkClass = Class.forName("org.eclipse.swt.internal.gtk.GTK");
			converterClass = Class.forName("org.eclipse.swt.internal.Converter");

			// Matching by name over public methods; if a name is overloaded, the last one returned
			// by getMethods wins.
			for (Method m : osClass.getMethods()) {
				if (m.getName().equals("g_object_unref")) {
					gObjectUnref = m;
				} else if (m.getName().equals("VERSION")) {
					versionMethod = m;
				}
			}

			for (Method m : gdkClass.getMethods()) {
				if (m.getName().equals("gdk_pixbuf_get_width")) {
					pixbufWidth = m;
				} else if (m.getName().equals("gdk_pixbuf_get_height")) {
					pixbufHeight = m;
				} else if (m.getName().equals("gdk_pixbuf_get_rowstride")) {
					pixbufRowstride = m;
				} else if (m.getName().equals("gdk_pixbuf_get_has_alpha")) {
					pixbufHasAlpha = m;
				} else if (m.getName().equals("gdk_pixbuf_get_pixels")) {
					pixbufPixels = m;
				} else if (m.getName().equals("gdk_screen_get_default")) {
					gdkScreenGetDefault = m;
				}
			}

			// newer SWT versions keep the GTK 3 only functions in a class of their own
			List<Method> gtkMethods = new ArrayList<>(Arrays.asList(gtkClass.getMethods()));
			// GTK3 methods are appended after GTK's, so for a name present in both the GTK3 one is
			// assigned last and kept.
			try {
				gtkMethods.addAll(Arrays.asList(Class.forName("org.eclipse.swt.internal.gtk3.GTK3").getMethods()));
			} catch (ClassNotFoundException e) {
				// older SWT: all of them are in GTK
			}
			for (Method m : gtkMethods) {
				if (m.getName().equals("gtk_css_provider_new")) {
					gtkCssProviderNew = m;
				} else if (m.getName().equals("gtk_style_context_add_provider_for_screen")) {
					gtkAddProviderForScreen = m;
				} else if (m.getName().equals("gtk_css_provider_load_from_data")) {
					gtkCssProviderLoadFromData = m;
				} else if (m.getName().equals("gtk_container_set_border_width")) {
					containerSetBorderWidth = m;
				} else if (m.getName().equals("gtk_icon_theme_get_default")) {
					gtkIconThemeGetDefault = m;
				} else if (m.getName().equals("gtk_icon_theme_load_icon")) {
					gtkIconThemeLoadIcon = m;
				}
			}

			// Exact signatures: a mismatch throws NoSuchMethodException and ends setup in the
			// catch.
			g_free = osClass.getMethod("g_free", long.class);
			memmove = osClass.getMethod("memmove", byte[].class, long.class, long.class);

			utf16ToUtf8 = osClass.getMethod("g_utf16_to_utf8",
					new Class[]{char[].class, long.class, long[].class, long[].class, long[].class});

			wcsToMbcs = converterClass.getMethod("wcsToMbcs", new Class[]{String.class, boolean.class});
			gtkVersionField = gtkClass.getField("GTK_VERSION");
			// shellHandle is private, so it must be made accessible before clearBorderWidth can
			// read it with getLong.
			shellHandleField = Shell.class.getDeclaredField("shellHandle");
			shellHandleField.setAccessible(true);
		} catch (Exception e) {
		    e.printStackTrace();
		    // Subclasses treat these two nulls as the sign that setup failed.
		    osClass = null;
		    converterClass = null;
		}
	}

	/** @return the value of SWT's GTK_VERSION field */
	public final int gtkVersion() throws IllegalAccessException {
		// GTK_VERSION is static, hence the null receiver.
		return gtkVersionField.getInt(null);
	}

	/**
	 * Set the GTK border width of the shell's native handle to 0.
	 */
	public final void clearBorderWidth(Shell aShell) {
		try {
			// The shell's native handle is read as a long pointer; errors are printed, not passed
			// to the caller.
			containerSetBorderWidth.invoke(null, shellHandleField.getLong(aShell), 0);
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Converts a Java string to NUL-terminated UTF-8 bytes through GLib and copies them out of
	 * native memory.
	 */
	protected final byte [] toUtf8(String data) throws IllegalAccessException, InvocationTargetException {
		int count = data.length();
		char[] chars = new char [count];
		data.getChars (0, count, chars, 0);
		long [] items_read = new long [1];
        long [] items_written = new long [1];

        // The error argument is null; items_written receives the number of UTF-8 bytes produced.
        long gPtr = (Long)utf16ToUtf8.invoke(
        		null, chars, count, items_read, items_written, null);
		// A failed conversion yields one zero byte, an empty C string.
		if (gPtr == 0) {
		    return new byte[1];
		}

		int length = (int)items_written[0];
		// The extra byte stays zero as terminator, e.g. "ä" writes 2 bytes into a 3-byte array.
		byte[] utf8 = new byte [length + 1];
		memmove.invoke(null, utf8, gPtr, length);
		// The buffer was allocated by GLib, so it is freed only after the copy.
		g_free.invoke(null, gPtr);
		return utf8;
	}
}
