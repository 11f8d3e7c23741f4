package com.cydavik.kxusgui.connectiondialog;

import java.util.EnumSet;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.util.StringUtils;

/**
 * Small dialog for simple messages.
 */
public class MessageDialog extends BaseDialog {

    /**
     * Receives the button the user chose.
     */
    public interface ResultHandler {
        void handleResult(ButtonType result);
    }

    /**
     * Available pre-defined icons.
     */
    public static final class DialogIcon {

        /**
         * Holds constants only and cannot be instantiated.
         */
        private DialogIcon () {}

        /**
         * Icon kinds are plain ints; NONE gives a one-column layout without an icon cell.
         */
        public static final int NONE = 1;
        public static final int ERROR = 2;
        public static final int WARNING = 3;
        public static final int INFORMATION = 4;
        public static final int QUESTION = 5;

        private static final int[] VALUES = {NONE, ERROR, WARNING, INFORMATION, QUESTION};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values () {
            return VALUES.clone();
        }
    }

    private final int type;
    private final String message;
    private final Consumer<Composite> contentBuilder;

    protected MessageDialog (final Shell parent, final String title, final String message, final int icon,
                             final EnumSet<ButtonType> buttons, final boolean modal, final boolean closeable,
                             final Consumer<Composite> contentBuilder) {

        // The base dialog always gets the "none" icon; the chosen icon is drawn inside the content
        // area instead.
        super(parent, title, "icon_none.png", buttons, modal, closeable);
        this.type = icon;
        this.message = message;
        this.contentBuilder = contentBuilder;
    }

    @Override
    protected final void createContents () {

        final Composite content = new Composite(shell, SWT.NONE);
        // Without an icon there is one column; with an icon, the icon sits left of the message.
        // Spanning rows use this column count.
        final int columns = type == DialogIcon.NONE ? 1 : 2;
        content.setLayout(UiUtils.createUniformGridLayout(columns, 10, 20, 0));

        // A dialog that cannot be closed repeats a non-blank title as a bold label spanning all
        // columns.
        if (!closable && !StringUtils.isBlank(getText())) {

            Label label = new Label(content, SWT.NONE);
            label.setText(getText());
            GridData data = UiUtils.createSpanGridDataVertical(1, 1);
            data.horizontalSpan = columns;
            label.setLayoutData(data);

            FontData[] fontData = label.getFont().getFontData();
            fontData[0].setStyle(SWT.BOLD);
            // A font created here must be freed explicitly, so it is disposed together with its
            // label.
            Font font = new Font(display, fontData[0]);
            label.setFont(font);
            label.addDisposeListener(event -> font.dispose());
        }

        if (type != DialogIcon.NONE) {

            final String icon;
            // Any value other than the five DialogIcon constants reaches the default case and
            // throws.
            switch (type) {
                case DialogIcon.ERROR:
                    icon = IconLoader.ERROR_ICON;
                    break;
                case DialogIcon.WARNING:
                    icon = IconLoader.WARNING_ICON;
                    break;
                case DialogIcon.INFORMATION:
                    icon = IconLoader.INFORMATION_ICON;
                    break;
                case DialogIcon.QUESTION:
                    icon = IconLoader.QUESTION_ICON;
                    break;
                default:
                    throw new IllegalStateException("No icon given");
            }
            Label label = new Label(content, SWT.NONE);
            // The icon is loaded at 48 px. If loading yields null, the empty label still fills the
            // icon cell so the message stays in the second column.
            final Image image = IconLoader.getInstance().loadImage(display, icon, 48);
            if (image != null) {
                label.setImage(image);
                label.addDisposeListener(event -> image.dispose());
            }
            label.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        }

        Label label = new Label(content, SWT.NONE);
        // The message is wrapped at 60 characters per line.
        label.setText(StringUtils.wrap(message, 60));
        label.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

        // Extra content gets its own composite spanning all columns below the message.
        if (contentBuilder != null) {
            Composite additionalContent = new Composite(content, SWT.NONE);
            GridData data = UiUtils.createHorizontalGridData(1);
            data.horizontalSpan = columns;
            additionalContent.setLayoutData(data);
            contentBuilder.accept(additionalContent);
        }

        /* bring the dialog to the front once it is shown */
        shell.addListener(SWT.Show, event -> {
            if (display != null && !display.isDisposed()) {
                // Activation is deferred until the show event has been handled, and each stage
                // checks for disposal because the dialog may close in between.
                display.asyncExec(() -> {
                    if (shell != null && !shell.isDisposed()) {
                        shell.forceActive();
                    }
                });
            }
        });
    }

    @Override
    protected final void waitForClose () {
        // A non-modal dialog is only opened here and this method returns at once; modal ones wait
        // through the base class.
        if (!modal) {
            shell.open();
        }
        else {
            super.waitForClose();
        }
    }


    /**
     * Creates a dialog with the given icon, the given title and the given message.
     * @param parent parent widget
     * @param caption dialog title
     * @param message message
     * @param icon the DialogIcon kind
     * @param buttons buttons
     * @return chosen button
     */
    private static ButtonType showDialog (final Shell parent, final String caption, final String message,
                                          final int icon, final EnumSet<ButtonType> buttons) {

        // The helpers always build modal, closeable dialogs, so open() waits for the user's
        // choice.
        return new MessageDialog(parent, caption, message, icon, buttons, true, true, null).open();
    }

    /**
     * Displays a message dialog.
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     * @param icon small icon to visualize the dialog type
     */
    public static void show (final Shell parent, final String title, final String message, final int icon) {
        showDialog(parent, title, message, icon, OK_ONLY);
    }

    /**
     * Displays an information message dialog.
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     */
    public static void showInformation (final Shell parent, final String title, final String message) {
        show(parent, title, message, DialogIcon.INFORMATION);
    }

    /**
     * Displays an warning message dialog.
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     */
    public static void showWarning (final Shell parent, final String title, final String message) {
        show(parent, title, message, DialogIcon.WARNING);
    }

    /**
     * Displays an error message dialog.
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     */
    public static void showError (final Shell parent, final String title, final String message) {
        show(parent, title, message, DialogIcon.ERROR);
    }

    /**
     * Displays an dialog containing the given message and two buttons ("Yes" and "No").
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     * @return true if the user clicked on "Yes", false otherwise
     */
    public static boolean askYesNo (final Shell parent, final String title, final String message) {
        // Any result other than YES, including closing the window, yields false.
        return showDialog(parent, title, message, DialogIcon.QUESTION, YES_NO) == ButtonType.YES;
    }

    /**
     * Displays an dialog containing the given message and two buttons ("OK" and "Cancel").
     * @param parent parent UI element
     * @param title title displayed in the dialog
     * @param message main message
     * @return true if the user clicked on "OK", false otherwise
     */
    public static boolean confirm (final Shell parent, final String title, final String message) {
        // Uses the information icon; any result other than OK yields false.
        return showDialog(parent, title, message, DialogIcon.INFORMATION, OK_CANCEL) == ButtonType.OK;
    }
}
