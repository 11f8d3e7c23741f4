package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.listeners.ConnectionManager;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.smartcard.ConnectionException;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import nn.pp.text.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one of this machine's smart card readers and connects it to the target
 * through the session's smart card manager. The chosen reader is saved as the preferred one.
 */
public class SmartCardReaderDialog extends ProgressDialog {
    /** Sent to the device with the login. */
    private static final String CLIENT_VERSION = "4.0.0-72";
    /** Connect and login timeout, in ms. */
    private static final int NETWORK_TIMEOUT = 30000;
    /** How often the reader is looked at for a card change, in ms. */
    private static final int CARD_POLL_INTERVAL = 1000;

    /**
     * The session's smart card manager, which lists the local readers and connects one; null
     * when smart cards are not available.
     */
    protected final ConnectionManager smartCardManager;
    private List<String> readerNames;
    private Combo readerCombo;

    public SmartCardReaderDialog(KvmSessionWindow session, Shell parent) {
        super(session, parent, Localization.translate("Connect SmartCard Reader"), IconLoader.SMARTCARD_ICON);
        smartCardManager = session.getSmartCardManager();
    }

    @Override
    protected void createContents() {
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        Group localReader = UiUtils.createGroup(composite, Localization.translate("Local SmartCard Reader"));
        localReader.setLayout(UiUtils.createGridLayoutWithSpacing(1, 10, 10, 15, 0));

        Label hintLabel = new Label(localReader, SWT.NONE);
        hintLabel.setText(Localization.translate("Select a local SmartCard reader to mount onto the target server."));
        hintLabel.setLayoutData(UiUtils.createHorizontalGridData(1));

        readerCombo = new Combo(localReader, SWT.READ_ONLY);
        readerCombo.setEnabled(false);
        readerCombo.add(Localization.translate("Searching for SmartCard readers ..."));
        readerCombo.select(0);
        readerCombo.setLayoutData(UiUtils.createHorizontalGridData(1));

        // The readers are listed on a worker thread while the UI thread keeps pumping events.
        display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
            private List<String> found;
            private boolean done = false;

            @Override
            public void run() {
                new Thread(() -> {
                    found = smartCardManager.listDevices();
                    done = true;
                    display.wake();
                }).start();

                while (!done && !shell.isDisposed()) {
                    UiUtils.runEventLoopStep(display);
                }
                if (shell.isDisposed()) {
                    return;
                }

                if (found.isEmpty()) {
                    shell.close();
                    MessageDialog.showWarning(
                        getParent(),
                        getText(),
                        Localization.translate("There are no SmartCard readers currently available.\nCancelling operation."));
                    return;
                }

                readerNames = found;
                readerCombo.removeAll();
                readerCombo.setEnabled(true);
                for (String name : found) {
                    readerCombo.add(name);
                }
                // the preferred reader is preselected when it is attached
                final int preferred = found.indexOf(session.getPortSettings().getPreferredSmartCardReader());
                readerCombo.select(preferred >= 0 ? preferred : 0);
                okButton.setEnabled(true);
            }
        }));
    }

    @Override
    protected void createButtonBar() {
        super.createButtonBar();
        // OK waits for the reader list
        if (readerNames == null) {
            okButton.setEnabled(false);
        }
    }

    @Override
    protected void ok() {
        selectReader(readerCombo.getText());
        if (succeeded) {
            super.ok();
        }
    }

    @Override
    protected final String getProgressMessage() {
        return Localization.translate("SmartCard Reader connection in progress. Please wait.");
    }

    /**
     * Connects the named reader to the target into the smart card slot, authenticating like the
     * session (session id, then RDM session id, then user name and password). On success the slot
     * holds the reader, onReaderChanged is called and the completion flag {@code succeeded} is
     * raised; a failure is shown and leaves the slot free.
     */
    protected final void selectReader(final String name) {
        // selectPrimary needs a free smart card slot; the action only offers the dialog then, but
        // the headless preselection at start does not check
        if (smartCardManager == null || !vmConfig.isRecoverable()) {
            logger.log(Level.WARNING, "No SmartCard slot available for reader '" + name + "'");
            return;
        }
        final int slot = vmConfig.selectPrimary();
        if (slot < 0 || vmConfig.getSlot(slot) != null) {
            MessageDialog.showError(getDialogParent(), getText(),
                    Localization.translate("Cannot start SmartCard redirection:\nInternal Error."));
            return;
        }
        smartCardManager.selectDevice(name);
        runWithProgress(() -> {
            try {
                final ConnectionInfo connection = session.getConnectionInfo();
                final String osType = System.getProperty("os.name");
                if (!StringUtils.isEmpty(connection.getSessionId())) {
                    smartCardManager.connect(connection.getHost(), connection.getPort(), connection.isSsl(), connection.getSessionId(),
                            NETWORK_TIMEOUT, CARD_POLL_INTERVAL, osType, CLIENT_VERSION);
                } else if (!StringUtils.isEmpty(connection.getRdmSessionId())) {
                    smartCardManager.connect(connection.getHost(), connection.getPort(), connection.isSsl(), connection.getRdmSessionId(),
                            NETWORK_TIMEOUT, CARD_POLL_INTERVAL, osType, CLIENT_VERSION);
                } else if (!StringUtils.isEmpty(connection.getUsername()) && !StringUtils.isEmpty(connection.getPassword())) {
                    smartCardManager.connect(connection.getHost(), connection.getPort(), connection.isSsl(), connection.getUsername(),
                            NETWORK_TIMEOUT, CARD_POLL_INTERVAL, connection.getPassword(), osType, CLIENT_VERSION,
                            Locale.getDefault().toString());
                } else {
                    throw new ConnectionException(Localization.translate("Authentication parameters missing!"));
                }
                // the slot, the settings and the progress window belong to the UI thread
                display.asyncExec(() -> {
                    // the audio slot choice steps around the smart card's slot
                    vmConfig.setSmartCardIndex(slot);
                    vmConfig.setSlot(slot,
                            MessageFormat.format(Localization.translate("SmartCard Reader {0}"), name),
                            VmConfig.ConfigFlag.SMART_CARD, 0);
                    onReaderChanged(name);
                    finish();
                });
            } catch (ConnectionException e) {
                showErrorWithCause(Localization.translate("Cannot start SmartCard redirection."), e);
            }
        });
    }

    /**
     * Called once the reader is connected; saves it as the port's preferred reader.
     */
    protected void onReaderChanged(String selected) {
        session.savePreferredSmartCardReader(selected);
    }
}
