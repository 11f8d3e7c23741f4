package com.cydavik.kxusgui.app.layout;

/**
 * Apply CSS styling to the GTK theme through SWT's internal GTK API.
 */
public final class ScreenStyler extends GtkBridge {
    /* singleton */
    private static ScreenStyler instance = null;

    /**
     * Access singleton instance
     */
    public static ScreenStyler instance() {
        if (instance == null) {
            instance = new ScreenStyler();
        }
        return instance;
    }

    private long screen;
    private long provider;

    private ScreenStyler() {
        // Without the GTK classes, screen and provider stay 0, and applyCss does nothing.
        if ((osClass == null) || (converterClass == null)) {
            return;
        }

        try {
            screen = (Long)gdkScreenGetDefault.invoke(null);
            // On failure, either value may stay 0, which applyCss checks.
            provider = (Long)gtkCssProviderNew.invoke(null);
        } catch (Exception e) { }
    }

    /**
     * Apply CSS to themed toolbar and entry boxes
     */
    public final void applyStyle() {
        if ((osClass == null) || (converterClass == null)) {
            return;
        }

        try {
            // SWT's GTK_VERSION value, compared here against the encoded value for 3.20.0.
            if (gtkVersion() < (Integer)versionMethod.invoke(null, 3, 20, 0)) {
                return; // only supported from GTK 3.20
            }

            String css = "entry {" +
                "min-height: 16px;" +
            "}" +

            "toolbar toolbutton button {" +
                "padding: 2px 2px 2px 2px;" +
            "}";

            applyCss(css);
        } catch (Exception x) { }
    }

    /**
     * Register the CSS provider for the default screen and load the given CSS into it
     */
    private void applyCss(String css) {
        if ((osClass == null) || (converterClass == null)) {
            return;
        }
        if ((screen == 0) || (provider == 0)) {
            return;
        }

        try {
            // 600: application priority
            gtkAddProviderForScreen.invoke(null, screen, provider, 600);
            // A length of -1 means NUL-terminated data; wcsToMbcs with true appends the
            // terminator.
            gtkCssProviderLoadFromData.invoke(null, provider, wcsToMbcs.invoke(null, css, true), -1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
