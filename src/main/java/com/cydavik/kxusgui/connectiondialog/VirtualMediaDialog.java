package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import java.io.IOException;

import nn.pp.obmevex.PortInfo;
import nn.pp.text.Localization;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VMCoreException;

import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs that redirect a local drive or image file to the target as a USB device:
 * the session's virtual media core for a slot serves the drive, and the slot then holds the
 * device's label and flag.
 */
public abstract class VirtualMediaDialog extends ProgressDialog {
	private final int slotFlag;

	/**
	 * @param slotFlag the VmConfig.ConfigFlag the slot gets once the drive is connected
	 */
	public VirtualMediaDialog(KvmSessionWindow session, Shell parent, String title, String iconKey, int slotFlag) {
		super(session, parent, title, iconKey);
		this.slotFlag = slotFlag;
	}

	/**
	 * The text the list of connected devices shows for the drive.
	 */
	protected abstract String getDeviceLabel(RedirectableObject drive);

	@Override
	protected String getProgressMessage() {
		return Localization.translate("Virtual Media connection in progress. Please wait.");
	}

	/**
	 * Connects the drive into the slot behind a progress window, authenticating like the session
	 * (session id, then RDM session id, then user name and password). On success the slot is set
	 * and the completion flag {@code succeeded} is raised; a failure is shown and leaves the slot free.
	 */
	protected final void mountDrive(final int slot, final RedirectableObject drive, final boolean readOnly) {
		final VMCore core = session.getVmCore(slot);
		if (core == null) {
			MessageDialog.showError(getDialogParent(), getText(),
					Localization.translate("Cannot start Virtual Media redirection:\nInternal Error."));
			return;
		}
		final String label = getDeviceLabel(drive);
		runWithProgress(() -> {
			try {
				final PortInfo port = session.getPort();
				final ConnectionInfo connection = session.getConnectionInfo();
				final int usbSessionId = session.getObmeVex().getSessionId();
				if (!StringUtils.isEmpty(connection.getSessionId())) {
					core.connectWithSessionId(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(),
							usbSessionId, slot, drive, readOnly, connection.getSessionId());
				} else if (!StringUtils.isEmpty(connection.getRdmSessionId())) {
					core.connectWithRdmSession(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(),
							usbSessionId, slot, drive, readOnly, connection.getRdmSessionId(),
							connection.getProxyConnectionIdForVm(), connection.getProxyUseSslText());
				} else if (!StringUtils.isEmpty(connection.getUsername()) && !StringUtils.isEmpty(connection.getPassword())) {
					core.connectWithCredentials(connection.getHost(), connection.getPort(), connection.isSsl(), port.getPortId(),
							usbSessionId, slot, drive, readOnly, connection.getUsername(), connection.getPassword());
				} else {
					throw new VMCoreException(Localization.translate("Authentication parameters missing!"));
				}
				// the slot and the progress window belong to the UI thread
				display.asyncExec(() -> {
					vmConfig.setSlot(slot, label, slotFlag, 0);
					finish();
				});
			} catch (IOException | VMCoreException e) {
				showErrorWithCause(Localization.translate("Cannot start Virtual Media redirection."), e);
			}
		});
	}
}
