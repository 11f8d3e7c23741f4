/*
 * Offers two radio choices, a local CD-ROM drive from a combo filled by a background search or an
 * ISO file picked through IsoImageDialog, and mounts the chosen one on the target.
 * updateEnabledStates ties the combo, the ISO controls and OK to the selected radio and to what is
 * available; it reruns after each radio click, each browse and the end of the search. On OK the
 * primary slot of vmConfig must exist and be free. The choice is then mounted read-only through
 * the inherited mountDrive, and the dialog closes only if the inherited succeeded flag is set
 * afterwards.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageButton;
import com.cydavik.kxusgui.media.LocalDrives;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nn.pp.text.Localization;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VMCoreException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Mounts a local CD-ROM/DVD drive or a local ISO image onto the target server as a read-only
 * CD-ROM device.
 */
public final class CdRomDialog extends VirtualMediaDialog {
    /**
     * The CD-ROM drives found; null until the search has finished.
     */
    private List<RedirectableObject> drives;
    /**
     * The ISO image picked with Browse, or null.
     */
    private RedirectableObject isoImage;
    private Button driveButton;
    private Combo driveCombo;
    private Button isoButton;
    private Text isoText;
    private ImageButton browseButton;

    /**
     * CD_ROM is the flag VirtualMediaDialog writes into the slot once the mount succeeds.
     */
    public CdRomDialog(KvmSessionWindow aSession, Shell aParent) {
        super(aSession, aParent, Localization.translate("Connect CD-ROM Device / ISO File"),
                IconLoader.CDROM_ICON, VmConfig.ConfigFlag.CD_ROM);
    }

    @Override
    protected final void createContents() {
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        Group localDrive = UiUtils.createGroup(composite, Localization.translate("Local Drive / ISO Image"));
        // There are three columns: the hint spans all three, the drive row is a radio plus a combo
        // spanning two, and the ISO row is a radio, a text field and the browse button.
        localDrive.setLayout(UiUtils.createGridLayoutWithSpacing(3, 10, 10, 15, 0));

        Label hintLabel = new Label(localDrive, SWT.NONE);
        hintLabel.setText(Localization.translate("Select a local CD-ROM drive or ISO image to mount onto the target server."));
        hintLabel.setLayoutData(UiUtils.createHorizontalGridData(3));

        driveButton = new Button(localDrive, SWT.RADIO);
        driveButton.setText(Localization.translate("CD-ROM Drive:"));
        driveButton.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));
        // The drive choice is the default; the search switches to ISO when it finds no drive.
        driveButton.setSelection(true);

        driveCombo = new Combo(localDrive, SWT.READ_ONLY);
        // This placeholder is shown while drives is still null, and updateEnabledStates keeps the
        // combo disabled until then.
        driveCombo.add(Localization.translate("Searching for drives ..."));
        driveCombo.select(0);
        driveCombo.setLayoutData(UiUtils.createHorizontalGridData(2));

        isoButton = new Button(localDrive, SWT.RADIO);
        isoButton.setText(Localization.translate("ISO Image:"));
        isoButton.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

        // The field is read-only, so a path only ever comes from Browse and always matches
        // isoImage.
        isoText = new Text(localDrive, SWT.BORDER | SWT.READ_ONLY);
        isoText.setLayoutData(UiUtils.createHorizontalGridData(1));

        browseButton = new ImageButton(localDrive);
        browseButton.setText(Localization.translate("Browse ..."));
        browseButton.setImageKey(IconLoader.ISO_ICON);
        browseButton.setLayoutData(UiUtils.createSpanGridDataVertical(1, 1));

        driveButton.addSelectionListener(UiUtils.selectionListener(e -> updateEnabledStates()));
        isoButton.addSelectionListener(UiUtils.selectionListener(e -> updateEnabledStates()));
        browseButton.addSelectionListener(UiUtils.selectionListener(e -> browseIsoImage()));

        // The drive search runs on a worker thread while the UI thread keeps pumping events, as in
        // the mass storage dialog.
        display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {
            // The worker thread writes found and done, and the UI loop reads them; display.wake
            // rouses a sleeping UI thread so the loop rechecks done.
            private List<RedirectableObject> found;
            private boolean done = false;

            @Override
            public void run() {
                new Thread(() -> {
                    found = findDrives();
                    done = true;
                    display.wake();
                }).start();

                // The loop also ends when the dialog is closed during the search; the result is
                // then dropped and drives stays null.
                while (!done && !shell.isDisposed()) {
                    UiUtils.runEventLoopStep(display);
                }
                if (shell.isDisposed()) {
                    return;
                }

                drives = found;
                driveCombo.removeAll();
                if (found.isEmpty()) {
                    // an ISO image can still be mounted
                    driveCombo.add(Localization.translate("No CD-ROM drives found"));
                    // With no drive, only the Browse route is left, so the drive radio is turned
                    // off and ISO is selected.
                    driveButton.setSelection(false);
                    driveButton.setEnabled(false);
                    isoButton.setSelection(true);
                } else {
                    for (RedirectableObject rd : found) {
                        driveCombo.add(rd.getLongName());
                    }
                }
                // Index 0 is either the first drive, which lines up with drives.get(0) in ok, or
                // the "none found" note.
                driveCombo.select(0);
                updateEnabledStates();
            }
        }));
        // This first run happens before the search: drives is null, so the combo is disabled, and
        // since the drive radio is selected the ISO controls are off too.
        updateEnabledStates();
    }

    @Override
    protected final void createButtonBar() {
        super.createButtonBar();
        // OK waits for a drive or an ISO image
        okButton.setEnabled(false);
    }

    private void updateEnabledStates() {
        // This is false both while the search runs (null) and after it finds nothing (empty).
        final boolean haveDrives = drives != null && !drives.isEmpty();
        driveCombo.setEnabled(driveButton.getSelection() && haveDrives);
        isoText.setEnabled(isoButton.getSelection());
        browseButton.setEnabled(isoButton.getSelection());
        // The check covers calls made before the button bar has created okButton.
        if (okButton != null) {
            // For example, with ISO selected and nothing browsed yet, OK is off; once a path is
            // picked, isoImage is set and OK turns on.
            okButton.setEnabled((driveButton.getSelection() && haveDrives)
                    || (isoButton.getSelection() && isoImage != null));
        }
    }

    private void browseIsoImage() {
        final IsoImageDialog dialog = new IsoImageDialog(shell, logger);
        dialog.open();
        final String path = dialog.getSelectedPath();
        // A null path, such as from a cancelled dialog, keeps any earlier image and text.
        if (path != null) {
            isoImage = new RedirectableObject(new File(path), path);
            isoText.setText(path);
        }
        updateEnabledStates();
    }

    @Override
    protected final void ok() {
        // The CD-ROM slot is the primary one, where the disconnect action looks for it.
        final int slot = vmConfig.getPrimaryIndex();
        // A negative index means there is no primary slot, and a non-null entry means the slot is
        // taken; either way an error is shown and the dialog stays open.
        if (slot < 0 || vmConfig.getSlot(slot) != null) {
            MessageDialog.showError(
                getShell(),
                getText(),
                Localization.translate("Cannot start CD-ROM/ISO redirection:\nInternal Error."));
            return;
        }

        // The combo was filled in the order of found, so its selection index picks the same
        // element of drives. OK is only enabled for the drive choice when drives is non-empty.
        final RedirectableObject drive = driveButton.getSelection()
                ? drives.get(driveCombo.getSelectionIndex()) : isoImage;
        // a CD-ROM is always read-only
        mountDrive(slot, drive, true);

        // If the mount fails, the dialog stays open so another drive or image can be tried.
        if (succeeded) {
            super.ok();
        }
    }

    /**
     * The local drives that are CD-ROM or DVD drives.
     */
    private List<RedirectableObject> findDrives() {
        // This runs on the worker thread, so it touches no widgets and only logs.
        List<RedirectableObject> results = new ArrayList<>();
        for (RedirectableObject rd : LocalDrives.findAll(logger)) {
            try {
                if (rd.getDriveType(logger) == VMCore.DriveType.CD_ROM) {
                    results.add(rd);
                }
            } catch (IOException | VMCoreException e) {
                // A drive whose type cannot be read is logged and left out, and the search goes on
                // with the rest.
                logger.log(Level.WARNING, "Exception trying to determine drive type of drive: " + rd.getLongName(), e);
            }
        }
        return results;
    }

    @Override
    protected final String getDeviceLabel(RedirectableObject rd) {
        // The identity check against the current isoImage marks the picked file; drive objects
        // from the search are never that object.
        if (rd == isoImage) {
            return MessageFormat.format(Localization.translate("ISO Image {0}"), rd.getLongName());
        }
        return MessageFormat.format(Localization.translate("CD-ROM Drive {0}"), rd.getLongName());
    }
}
