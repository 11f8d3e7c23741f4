/*
 * Lets the user pick one ISO image path from a list filled by a background scan, and exposes the
 * chosen path after the dialog closes. createContents builds a single-column list that starts
 * disabled with a placeholder entry. It then schedules a scan on a worker thread while the UI
 * thread keeps pumping events under a busy cursor. Found paths are shown in a shortened form and
 * mapped back to their full path in isoPaths, which ok() reads to set selectedPath.
 */
package com.cydavik.kxusgui.connectiondialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import com.cydavik.kxusgui.app.layout.IconLoader;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.util.StringUtils;
import nn.pp.text.Localization;

/**
 * Small dialog to allow the user to select an ISO image on the local file system.
 */
public final class IsoImageDialog extends BaseDialog {

    private final Logger logger;
    /**
     * Maps each shown list entry to its full path; if two paths shorten to the same text, the list
     * shows both entries but the map keeps only the later path.
     */
    private final Map<String, String> isoPaths;
    /**
     * Stays null unless OK is pressed while exactly one entry is selected.
     */
    private String selectedPath = null;
    private List isoList;

    public IsoImageDialog (final Shell parent, final Logger logger) {
        super(parent, Localization.translate("Local ISO Image"), IconLoader.ISO_ICON, OK_CANCEL);
        this.logger = logger;
        this.isoPaths = new LinkedHashMap<>();
    }

    public final String getSelectedPath() {
        return selectedPath;
    }

    @Override
    protected final void createContents () {

        final Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(UiUtils.createUniformGridLayout(1, 5, 10, 0));

        Label label = new Label(parent, SWT.NONE);
        label.setText(Localization.translate("Select a local ISO Image to mount onto the target server."));
        label.setLayoutData(UiUtils.createHorizontalGridData(1));


        isoList = new List(parent, SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
        GridData data = UiUtils.createSpanGridData(1, 1);
        data.minimumHeight = 150;
        isoList.setLayoutData(data);
        isoList.setEnabled(false);
        isoList.add(Localization.translate("Searching for ISO Files ..."));
        isoList.addSelectionListener(UiUtils.selectionListener(event ->  {
            if (okButton != null) {
                okButton.setEnabled(isoList.getSelection().length > 0);
            }
        }));
        isoList.addMouseListener(UiUtils.mouseDoubleClickListener(event -> {
            if (isoList.getSelection().length == 1) {
                ok();
            }
        }));


        // asyncExec defers the scan until the UI thread is next free, so the dialog is built
        // before scanning starts; showWhile keeps the busy cursor up for the whole scan.
        display.asyncExec(() -> BusyIndicator.showWhile(display, new Runnable() {

            private volatile boolean scanDone = false;
            private java.util.List<String> files;

            @Override
            public final void run () {

                new Thread(() -> {
                    files = UiUtils.findIsoFiles(logger);
                    // scanDone is volatile and written after files, so once the UI thread sees
                    // true it also sees the finished list.
                    scanDone = true;
                    // Wakes the UI thread if it is sleeping, so the loop below rechecks the flag
                    // without waiting for another event.
                    display.wake();
                }).start();
                // Events keep being dispatched during the scan, so the dialog stays responsive and
                // can be closed; closing it ends the wait.
                while (!scanDone && !shell.isDisposed()) {
                    UiUtils.runEventLoopStep(display);
                }

                if (shell.isDisposed()) {
                    return;
                }
                if (files.isEmpty()) {
                    shell.close();
                    MessageDialog.showWarning(getParent(), getText(),
                            Localization.translate("There are no local ISO images currently available.\nCancelling operation."));
                    return;
                }

                isoList.removeAll();
                isoList.setEnabled(true);
                for (final String path : files) {
                    String pathText = path;
                    if (!StringUtils.isBlank(path)) {
                        // Worked example: with a slash separator, "/a/b/dev/x/img.iso" splits into
                        // six tokens with an empty first one, so device is "dev", image is
                        // "x/img.iso", and the entry reads "x/img.iso on dev"; paths with fewer
                        // than five tokens are shown unchanged.
                        final String[] tokens = pathText.split(Pattern.quote(File.separator));
                        if (tokens.length >= 5) {
                            final String device = tokens[3];
                            final String image = StringUtils.join(Arrays.copyOfRange(tokens, 4, tokens.length), File.separator);
                            pathText = MessageFormat.format("{0} on {1}", image, device);
                        }
                    }
                    isoPaths.put(pathText, path);
                    isoList.add(pathText);
                }
            }
        }));
    }

    @Override
    protected final void createButtonBar () {
        super.createButtonBar();
        // Disabled until the list has a selection.
        okButton.setEnabled(false);
    }

    @Override
    protected final void ok () {

        final String[] selectedIso = isoList.getSelection();
        if (selectedIso != null && selectedIso.length == 1) {
            this.selectedPath = isoPaths.get(selectedIso[0]);
        }

        super.ok();
    }
}
