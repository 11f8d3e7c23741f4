/*
 * Shows a two-column form of labels and fields prefilled from a ConnectionInfo, and on OK copies
 * every field back into that same object before validating it. Blank or non-positive stored values
 * are shown as fixed defaults. Validation stops at the first bad field, reports it through the
 * ParameterErrorHandler and keeps the dialog open; super.ok() runs only when every check passes.
 * Because the copy happens first, the ConnectionInfo holds the edited values even when validation
 * fails.
 */
package com.cydavik.kxusgui.connectiondialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.window.ParameterErrorHandler;
import nn.pp.text.Localization;

/**
 * Dialog to enter login details for logging into a Connection.
 */
public final class LoginDialog extends BaseDialog {

    private final ConnectionInfo config;
    private final ParameterErrorHandler errors;
    private Text hostText;
    private Text portText;
    private Text usernameText;
    private Text passwordText;
    private Text portIdText;
    private Text databaseIdText;
    private Button sslButton;

    public LoginDialog (final Shell parent, final ConnectionInfo config, final ParameterErrorHandler errors) {
        super(parent, Localization.translate("Login"), OK_CANCEL);
        this.config = config;
        this.errors = errors;
    }


    /**
     * Creates or initializes a label for a text field.
     * @param parent parent UI element
     * @param name name of the text field
     * @return label
     */
    private static Label createLabel (final Composite parent, final String name) {
        Label label = new Label(parent, SWT.NONE);
        // Each label gets a trailing colon and is right-aligned so it sits against its field in
        // the next column.
        label.setText(name + ":");
        final GridData data = new GridData();
        data.horizontalAlignment = SWT.END;
        label.setLayoutData(data);
        return label;
    }

    /**
     * Creates or initializes a text field for the UI.
     * @param parent parent UI element
     * @param value   default value displayed in the text field
     * @param additional additional SWT style bits
     * @return the newly created text field
     */
    private Text createTextField (final Composite parent, final String value, final int additional) {

        // additional adds extra style bits, e.g. SWT.PASSWORD to mask the password field.
        final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | additional);
        text.setText(value);
        final GridData data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.widthHint = 150;
        text.setLayoutData(data);
        // Pressing Enter in any field runs the same validation as the OK button.
        text.addKeyListener(UiUtils.keyPressedListener(e -> {
            if (e.keyCode == SWT.CR) {
                ok();
            }
        }));
        return text;
    }

    @Override
    protected final void createContents () {

        final Composite parent = new Composite(shell, SWT.BORDER);
        // Two columns, so widgets must be created in label/field pairs; adding an unpaired widget
        // shifts every later row.
        parent.setLayout(new GridLayout(2, false));

        createLabel(parent, Localization.translate("Host"));
        // A blank stored value is replaced by a prefilled default; the fields below follow the
        // same pattern.
        // KXUST_DEFAULT_HOST points the default at another device (e.g. a test device here).
        String host = StringUtils.isBlank(config.getHost())
                ? System.getenv().getOrDefault("KXUST_DEFAULT_HOST", "192.168.2.104") : config.getHost();
        hostText = createTextField(parent, host, SWT.NONE);

        createLabel(parent, Localization.translate("Port"));
        // A stored port of zero or less, such as the -1 that ok() stores for bad input, is shown
        // as 443.
        String port = config.getPort() <= 0 ? "443" : config.getPort() + "";
        portText = createTextField(parent, port, SWT.NONE);

        createLabel(parent, Localization.translate("Encryption"));
        sslButton = new Button (parent, SWT.CHECK);
        sslButton.setText (Localization.translate("SSL"));
        sslButton.setSelection (config.isSsl());
        GridData data = new GridData ();
        data.horizontalAlignment = SWT.FILL;
        sslButton.setLayoutData (data);

        createLabel(parent, Localization.translate("Username"));
        // Username, password, port ID and database ID fall back to fixed literals when blank;
        // those literals are what gets submitted if the user leaves them unchanged.
        final String username = StringUtils.isBlank(config.getUsername()) ? "admin" : config.getUsername();
        usernameText = createTextField(parent, username, SWT.NONE);

        createLabel(parent, Localization.translate("Password"));
        final String password = StringUtils.isBlank(config.getPassword()) ? "changeme" : config.getPassword();
        passwordText = createTextField(parent, password, SWT.PASSWORD);

        createLabel(parent, Localization.translate("Port ID"));
        final String portId = StringUtils.isBlank(config.getTargetPortId()) ? "P_000d5d0d06d8_0" : config.getTargetPortId();
        portIdText = createTextField(parent, portId, SWT.NONE);

        createLabel(parent, Localization.translate("Port Database ID"));
        final String dbId = StringUtils.isBlank(config.getTargetPortDatabaseId()) ? "1" : config.getTargetPortDatabaseId();
        databaseIdText = createTextField(parent, dbId, SWT.NONE);
    }

    @Override
    protected final void ok () {

        config.setHost(hostText.getText());
        // Worked example: "0443" parses to 443, whose text "443" differs from the input, so the
        // port is set to -1; "abc" throws and also ends as -1.
        try {
            config.setPort(Integer.parseInt(portText.getText()));
            // reject input that does not read back identically, e.g. with leading zeros or a sign
            if (! (config.getPort()+"").equals(portText.getText())) {
                config.setPort(-1);
            }
        } catch (NumberFormatException ignored) {
            config.setPort(-1);
        }
        config.setUsername(usernameText.getText());
        config.setPassword(passwordText.getText());
        config.setTargetPortId(portIdText.getText());
        config.setTargetPortDatabaseId(databaseIdText.getText());
        config.setSsl(sslButton.getSelection());

        // Checks run in order host, port, username, password; the first failure shows one error
        // and returns, leaving the dialog open.
        if (StringUtils.isBlank(config.getHost())) {
            errors.showParameterError(shell, Localization.translate("Host"));
            return;
        }

        // The -1 from the parse step fails here, as does any value outside the accepted range.
        if (config.getPort() <= 0 || config.getPort() >= 65535) {
            errors.showParameterError(shell, Localization.translate("Port"));
            return;
        }

        // With a stored session id, a blank username and password are accepted.
        if (StringUtils.isBlank(config.getSessionId())) {
            if (StringUtils.isBlank(config.getUsername())) {
                errors.showParameterError(shell, Localization.translate("Username"));
                return;
            }
            if (StringUtils.isBlank(config.getPassword())) {
                errors.showParameterError(shell, Localization.translate("Password"));
                return;
            }
        }

        super.ok();
    }
}
