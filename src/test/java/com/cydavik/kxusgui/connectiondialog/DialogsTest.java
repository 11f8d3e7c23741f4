/*
 * Tests LoginDialog, MessageDialog and ReconnectDialog on a real SWT Display from the test thread.
 * For a blocking dialog, drive queues the script with asyncExec before opening the dialog. The
 * script then runs inside the dialog's own event loop, finds the shell by title and its controls
 * with a recursive find, and clicks by sending Selection events. ReconnectDialog returns at once,
 * so its test finds the shell directly and advances the countdown with pump. All tests share one
 * Display and one parent Shell, and the Display is disposed after all tests.
 */
package com.cydavik.kxusgui.connectiondialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.connectiondialog.BaseDialog.ButtonType;
import com.cydavik.kxusgui.window.WindowState;

/**
 * The login, message and reconnect dialogs on the X display, driven from the test thread.
 */
class DialogsTest {
    static Display display;
    static Shell parent;

    @BeforeAll
    static void openDisplay() {
        display = Display.getDefault();
        parent = new Shell(display);
    }

    @AfterAll
    static void closeDisplay() {
        display.dispose();
    }

    @Test
    void loginDialogRefusesAnEmptyHostOrAPortOutside1To65534AndHandsBackTheValues() {
        WindowState state = new WindowState();
        List<String> refused = new ArrayList<>();
        // as KvmSessionClient opens it: no parent, the port data set and an error handler
        LoginDialog dialog = new LoginDialog(null, state, (shell, name) -> refused.add(name));
        ButtonType result = drive("Login", shell -> {
            // The indexes below depend on find returning the six fields in creation order.
            List<Text> fields = find(shell, Text.class); // host, port, username, password, port id, database id
            assertEquals(6, fields.size());
            assertEquals("192.168.2.104", fields.get(0).getText());
            assertTrue((fields.get(3).getStyle() & SWT.PASSWORD) != 0);
            // A blank host, submitted with Enter instead of OK, must produce the first refusal,
            // "Host".
            fields.get(0).setText(" ");
            Event enter = new Event();
            enter.keyCode = SWT.CR;
            fields.get(0).notifyListeners(SWT.KeyDown, enter);
            fields.get(0).setText("10.1.2.3");
            // 0 and 65535 fall outside 1 to 65534, and "0443" is refused as well, giving three
            // "Port" entries in a row.
            for (String port : new String[] {"0", "65535", "0443"}) {
                fields.get(1).setText(port);
                click(button(shell, "OK"));
            }
            // 65534, the top of the range, passes, so the empty password gives the fifth refusal,
            // "Password".
            fields.get(1).setText("65534");
            fields.get(3).setText("");
            click(button(shell, "OK"));
            fields.get(2).setText("root");
            fields.get(3).setText("pw");
            fields.get(4).setText("P_7");
            fields.get(5).setText("9");
            // The checkbox is set directly without an event; the OK click must still read it as
            // false.
            button(shell, "SSL").setSelection(false);
            click(button(shell, "OK"));
        }, dialog::open);
        // Only the final OK, with every field valid, closes the dialog.
        assertEquals(ButtonType.OK, result);
        assertEquals(List.of("Host", "Port", "Port", "Port", "Password"), refused);
        // The values come back through WindowState, with the port as the Integer 65534.
        assertEquals(List.of("10.1.2.3", 65534, "root", "pw", "P_7", "9", false), List.of(state.getHost(),
                state.getPort(), state.getUsername(), state.getPassword(), state.getTargetPortId(),
                state.getTargetPortDatabaseId(), state.isSsl()));
    }

    @Test
    void messageDialogShowsInformationWarningAndErrorAndAsksYesOrNo() {
        // Each row pairs the icon expected for a message kind with the call that shows it.
        Object[][] kinds = {
            {IconLoader.INFORMATION_ICON, (Consumer<String>) m -> MessageDialog.showInformation(parent, "Note", m)},
            {IconLoader.WARNING_ICON, (Consumer<String>) m -> MessageDialog.showWarning(parent, "Note", m)},
            {IconLoader.ERROR_ICON, (Consumer<String>) m -> MessageDialog.showError(parent, "Note", m)}};
        for (Object[] kind : kinds) {
            @SuppressWarnings("unchecked")
            Consumer<String> show = (Consumer<String>) kind[1];
            drive("Note", shell -> {
                assertShows(shell, (String) kind[0], "Said " + kind[0]);
                click(button(shell, "OK"));
            }, () -> {
                show.accept("Said " + kind[0]);
                return null;
            });
        }
        // askYesNo returns true for Yes and false for No.
        assertTrue(drive("Note", shell -> {
            assertShows(shell, IconLoader.QUESTION_ICON, "Go on?");
            click(button(shell, "Yes"));
        }, () -> MessageDialog.askYesNo(parent, "Note", "Go on?")));
        assertFalse(drive("Note", shell -> click(button(shell, "No")),
                () -> MessageDialog.askYesNo(parent, "Note", "Go on?")));
    }

    @Test
    void reconnectDialogCountsDownFromTheGivenTimeAndReportsTheButtonThatEndedIt() {
        List<ButtonType> ended = new ArrayList<>();
        // 2000 ms is expected to give a bar with 20 steps and a label that mentions 2 seconds.
        ReconnectDialog.show(parent, "Lost", "Connection lost.", true, 2000, ended::add);
        Shell shell = dialogShell("Lost");
        ProgressBar bar = find(shell, ProgressBar.class).get(0);
        assertEquals(20, bar.getMaximum());
        assertTrue(find(shell, Label.class).stream().anyMatch(l -> l.getText().contains("after 2 seconds")));
        // The dialog's timers advance only while the event loop is pumped, so after 1 s the bar
        // should be part way.
        pump(1000);
        assertTrue(bar.getSelection() > 0 && bar.getSelection() < 20, "at 1 s: " + bar.getSelection());
        // With 3 s gone in total, the 2 s countdown has ended and the bar is hidden.
        pump(2000);
        assertFalse(bar.isVisible(), "the bar hides when the time is up");
        click(button(shell, "Cancel Reconnect"));
        // The callback receives the id of the button that closed the dialog.
        assertEquals(List.of(ReconnectDialog.cancelReconnectButtonId), ended);

        // With false, the dialog has no bar and offers OK and Quit; ended keeps the entry from the
        // first dialog.
        ReconnectDialog.show(parent, "Lost", "Connection lost.", false, 2000, ended::add);
        shell = dialogShell("Lost");
        assertEquals(List.of(), find(shell, ProgressBar.class));
        assertEquals(List.of("OK", "Quit"), find(shell, Button.class).stream().map(Button::getText).toList());
        click(button(shell, "Quit"));
        assertEquals(List.of(ReconnectDialog.cancelReconnectButtonId, ReconnectDialog.quitButtonId), ended);
    }

    /**
     * Unlike Consumer, a Script may throw checked exceptions.
     */
    interface Script {
        void run(Shell shell) throws Exception;
    }

    /**
     * Opens a blocking dialog and runs the script on its shell from inside the dialog's event loop.
     * The dialog is closed after the script however it ends; a failure of the script is rethrown.
     */
    static <T> T drive(String title, Script script, Supplier<T> open) {
        // The array lets the lambda hand a failure back to the test thread.
        Throwable[] failure = {null};
        // The queued task runs only once open's event loop dispatches, so the dialog shell already
        // exists when it looks for it.
        display.asyncExec(() -> {
            Shell shell = null;
            try {
                shell = dialogShell(title);
                script.run(shell);
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                if (shell != null && !shell.isDisposed()) {
                    // Disposing the shell makes the blocking open return, including after a failed
                    // script.
                    shell.dispose();
                }
            }
        });
        T result = open.get();
        if (failure[0] != null) {
            // Rethrows the script's failure on the test thread so that JUnit reports it.
            throw new AssertionError(failure[0]);
        }
        return result;
    }

    /**
     * Compares the pixel data of a freshly loaded 48-pixel icon with the first label's image, and
     * the second label's text with the message.
     */
    static void assertShows(Shell shell, String icon, String message) {
        List<Label> labels = find(shell, Label.class);
        Image expected = IconLoader.getInstance().loadImage(display, icon, 48);
        try {
            assertArrayEquals(expected.getImageData().data, labels.get(0).getImage().getImageData().data, icon);
        } finally {
            // Disposes only the copy loaded for the comparison.
            expected.dispose();
        }
        assertEquals(message, labels.get(1).getText());
    }

    /**
     * Throws NoSuchElementException if no open shell has this exact title.
     */
    static Shell dialogShell(String title) {
        return Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElseThrow();
    }

    /**
     * The search is depth-first, with each control listed before its children, which fixes the
     * indexes the tests use.
     */
    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    static Button button(Shell shell, String text) {
        return find(shell, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Fires the listeners directly, whether or not the button is enabled.
     */
    static void click(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Dispatches events for the given time and sleeps 5 ms whenever the queue is empty, so dialog
     * timers fire on the test thread.
     */
    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
