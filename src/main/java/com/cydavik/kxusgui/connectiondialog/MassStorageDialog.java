/*
 * Dialog that lists local drives suited for mass storage and mounts the chosen one into a free
 * slot. The contents start with a disabled combo, then drives are searched on a background thread
 * while the SWT event loop keeps running. When the search ends, the combo is filled and OK
 * enabled; if there are no drives, the dialog closes with a warning. OK stays disabled while
 * drives is null, and ok mounts the selected drive read-only unless Read-Write is checked.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.media.LocalDrives;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.text.Localization;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VMCoreException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Launch a {@link RedirectableObject} selection dialog to mount a Mass Storage
 * device in the TargetServer.
 */
public final class MassStorageDialog extends VirtualMediaDialog {
    private List<RedirectableObject> drives;
    private Combo driveCombo;
    private Button readWriteButton;

    /**
     * Construct a new MassStorageDialog
     * 
     * @param aSession
     *            The parent {@link KvmSessionWindow}.
     * @param aParent
     *            The parent {@link Shell}.
     */
    public MassStorageDialog(KvmSessionWindow aSession, Shell aParent) {
        super(aSession, aParent, Localization.translate("Connect Mass Storage Device"),
                "icon_removable.png", VmConfig.ConfigFlag.MASS_STORAGE);
    }

    @Override
    protected final void createContents() {
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        Group localDrive = UiUtils.createGroup(composite, Localization.translate("Local Drive"));
        localDrive.setLayout(UiUtils.createGridLayoutWithSpacing(2, 10, 10, 15, 0));

        Label hintLabel = new Label(localDrive, SWT.NONE);
        hintLabel.setText(Localization.translate("Select a local drive to mount onto the target server."));
        hintLabel.setLayoutData(UiUtils.createHorizontalGridData(2));

        driveCombo = new Combo(localDrive, SWT.READ_ONLY);
        driveCombo.setEnabled(false);
        driveCombo.add(Localization.translate("Searching for drives ..."));
        driveCombo.select(0);
        driveCombo.setLayoutData(UiUtils.createHorizontalGridData(1));

        readWriteButton = new Button(localDrive, SWT.CHECK);
        readWriteButton.setText(Localization.translate("Read-Write"));
        readWriteButton.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        readWriteButton.setEnabled(false);

        // asyncExec runs the search after the dialog is built; BusyIndicator shows a busy cursor
        // while run executes.
        display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
            // Written by the worker thread and read on the UI thread only after done turns true;
            // the volatile write to done makes found visible.
            private List<RedirectableObject> found;
            private volatile boolean done = false;

            @Override
            public void run() {
                new Thread(() -> {
                    found = findDrives();
                    done = true;

                    // Wake display if it is sleeping
                    display.wake();
                }).start();

                // Pump event queue until the search is done or the dialog is closed
                while (!done && !shell.isDisposed()) {
                    // Each step handles pending events, so the dialog stays responsive and can be
                    // closed during the search.
                    UiUtils.runEventLoopStep(display);
                }

                // A dialog closed during the search discards the results.
                if (shell.isDisposed()) {
                    return;
                }

                // The dialog closes before the warning so that the warning is shown over the
                // parent.
                if (found.isEmpty()) {
                    shell.close();
                    MessageDialog.showWarning(
                        getParent(),
                        getText(),
                        Localization.translate("There are no drives currently available.\nCancelling operation."));
                } else {
                    drives = found;
                    driveCombo.removeAll();
                    driveCombo.setEnabled(true);

                    // Combo entries are added in list order, so a combo index is also an index
                    // into drives.
                    for (RedirectableObject rd : found) {
                        driveCombo.add(rd.getLongName());
                    }

                    driveCombo.select(0);
                    // Read-Write is enabled only when the session's clipboard permission allows
                    // READWRITE.
                    readWriteButton.setEnabled(UiUtils.allowsPermission(
                        session.getPort().getClipboardPermission(), ClipboardPermission.READWRITE));

                    okButton.setEnabled(true);
                }
            }
        }));
    }

    @Override
    protected final void createButtonBar() {
        super.createButtonBar();

        // Do not enable the 'ok' button until we are done seeking drives
        if (drives == null) {
            // drives is still null here unless the search has already finished.
            okButton.setEnabled(false);
        }
    }

    @Override
    protected final void ok() {
        int freeSlot = vmConfig.findFreeSlot();
        // An occupied slot from findFreeSlot is treated as no free slot.
        if (vmConfig.getSlot(freeSlot) != null) {
            MessageDialog.showError(
                getShell(),
                getText(),
                Localization.translate("Cannot start CD-ROM/ISO redirection:\nInternal Error."));
            return;
        }

        // The drive is mounted read-only when the Read-Write box is unchecked.
        mountDrive(freeSlot, drives.get(driveCombo.getSelectionIndex()), !readWriteButton.getSelection());

        // The dialog closes only when succeeded is set; otherwise it stays open.
        if (succeeded) {
            super.ok();
        }
    }

    /**
     * Find and return the local drives that can be mounted as mass storage.
     */
    private List<RedirectableObject> findDrives() {
        List<RedirectableObject> results = new ArrayList<>();

        for (RedirectableObject rd : LocalDrives.findAll(logger)) {
            VMCore.DriveType type = VMCore.DriveType.UNKNOWN;

            try {
                // If the type cannot be read, it stays UNKNOWN, so the drive is still listed.
                type = rd.getDriveType(logger);
            } catch (IOException | VMCoreException e) {
                logger.log(Level.WARNING, "Exception trying to determine drive type of drive: " + rd.getLongName(), e);
            }

            // Drives of any other type are left out of the list.
            if ((type == VMCore.DriveType.FLOPPY) || (type == VMCore.DriveType.REMOVABLE)
                    || (type == VMCore.DriveType.HARD_DISK_PARTITION)
                    || (type == VMCore.DriveType.HARD_DISK_PARTITION_EXTERNAL)
                    || (type == VMCore.DriveType.UNKNOWN)) {
                results.add(rd);
            }
        }

        return results;
    }

    @Override
    protected final String getDeviceLabel(RedirectableObject rd) {
        return MessageFormat.format(Localization.translate("Mass Storage Device {0}"), rd.getLongName());
    }
}
