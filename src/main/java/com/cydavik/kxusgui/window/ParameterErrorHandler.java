/*
 * Callback that takes a parent shell and the text of a parameter error.
 */
package com.cydavik.kxusgui.window;

import org.eclipse.swt.widgets.Shell;

public interface ParameterErrorHandler {

    void showParameterError(Shell parentShell, String errorMsg);
}
