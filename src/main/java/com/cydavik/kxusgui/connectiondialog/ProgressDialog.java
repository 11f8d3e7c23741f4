/*
 * Gives subclasses a progress window that starts their work on a new thread once it is shown, plus
 * finish and error helpers that close it and optionally show a message. Work threads may call
 * those helpers directly, because showMessage reposts itself to the display thread. finish sets
 * succeeded before any dialog appears.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.usb.VmConfig;

import java.util.logging.Logger;

import nn.pp.text.ErrorInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/*
 * Base class for dialogs that run work in a background thread behind a progress window.
 */
abstract class ProgressDialog extends BaseDialog {
    protected final KvmSessionWindow session;
    protected final Logger logger;
    protected final VmConfig vmConfig;
	
    /**
     * Set only by finish and never reset here, so it stays false when only error or warning
     * helpers run.
     */
    protected boolean succeeded = false;
	
    private ProgressWindow progressWindow;

    public ProgressDialog(KvmSessionWindow session, Shell parent, String title, String iconPath) {
        super(parent, title, iconPath, OK_CANCEL);
        this.session = session;
        this.logger = session.getSessionLogger();
        this.vmConfig = session.getVirtualMediaState();
    }

    protected abstract String getProgressMessage();
    
    /**
     * Picks the first usable shell: the dialog's own, then its parent, then the session window's
     * shell, so messages still have an owner after the dialog closes.
     */
    protected final Shell getDialogParent() {
    	if ((this.shell != null) && !this.shell.isDisposed()) {
    		return this.shell;
    	} else {
    		Shell parent;
    		if (((parent = getParent()) != null) && !parent.isDisposed()) {
    	    	return parent;
    		} else {
    			return session.getShell();
    		}
    	}    	
    }

    protected final void runWithProgress(Runnable r) {
    	// Any earlier progress window is closed and dropped before a new one is made.
    	closeProgress();
        this.progressWindow = new ProgressWindow(getDialogParent(), getText(), getProgressMessage());
        if (r != null) {
        	// Work starts only when the window fires SWT.Show, so it cannot finish before the
        	// window exists; a null runnable just shows the window.
        	this.progressWindow.addListener(SWT.Show, ev -> new Thread(r).start());
        }
        this.progressWindow.open();
    }

    
    private void closeProgress() {
    	if (this.progressWindow != null) {
    		this.progressWindow.closeNow(false);
    	}    		
    	this.progressWindow = null;
    }
    
    private void showMessage(String message, int iconType) {
    	if (display.getThread() != Thread.currentThread()) {
    		// Need to run on UI thread!
    		display.asyncExec(() -> showMessage(message, iconType));
    	} else {
	        closeProgress();
	        if (message != null) {
	            MessageDialog.show(getDialogParent(), getText(), message, iconType);
	        }
    	}
    }

    protected final void finish() {
    	finish(null);
    }
    
    protected final void finish(String message) {
    	this.succeeded = true;
    	if (message != null) {
    		showMessage(message, MessageDialog.DialogIcon.INFORMATION);
    	} else {
    		// through showMessage, which moves to the UI thread when a worker thread finishes
    		showMessage(null, MessageDialog.DialogIcon.NONE);
    	}
    }
        
    protected final void showErrorFrom(ErrorInfo errorInfo) {
        showMessage(UiUtils.getErrorMessageForSession(this.session, errorInfo), 
        		UiUtils.getDialogIcon(errorInfo));
    }
    
    protected final void showError(String message) {
        showMessage(message, MessageDialog.DialogIcon.ERROR);
    }

    protected final void showErrorWithCause(String message, Throwable cause) {
        if (cause == null) {
            showError(message);
        } else {
            showError(message + "\n\n" + UiUtils.getErrorMessage(cause));
        }
    }

    protected final void showWarning(String message) {
        showMessage(message, MessageDialog.DialogIcon.WARNING);
    }

}
