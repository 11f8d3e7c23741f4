/*
 * Runs a one-shot, windowless KVM connection from the command line. It builds a ConnectionInfo
 * from named arguments and checks it with isValid. It then starts an ExternalRendererHolder over
 * an in-memory display and connects through a session id, an RDM session or a user name with
 * password, tried in that order. A listener registered before the connect call decides how the
 * process ends: an error or error event halts with status 1, while the port-switch event halts
 * with status 0 after TIMEOUT seconds. Every exit goes through Runtime.halt, which skips shutdown
 * hooks.
 */
package com.cydavik.kxusgui.client;

import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.logging.LogManager;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.util.StringUtils;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import remote.obmevex.impl.ExternalRendererHolder;
import remote.obmevex.impl.MemoryDisplay;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * the launcher for the CHO KVM client. 
 */
public final class ChoKvmLauncher
{
	/**
	 * the logger
	 */
	final Logger logger;

	/**
	 * Constructor sets up the logging and fetches the logger. 
	 */
	public ChoKvmLauncher ()
    {
        // Logging is configured before the logger is fetched, so the logger returned below already
        // works verbosely at INFO level.
        LogManager.setVerbose (true);
        LogManager.setLevel (Level.INFO);
        LogManager.setLogFilePath (null);
        logger = LogManager.getLogger ();
    }

	/**
	 * here we start.
	 * @param args the command line parameters
	 */
	public static void main (String[] args)
    {
        // The instance exists only to reach its logger, which the anonymous listener and timer
        // task below also use.
        final ChoKvmLauncher client = new ChoKvmLauncher ();
    	client.logger.log (Level.INFO, "Dominion User Station CHO KVM Client version 4.0.0-72 up and running.");

        try
        {
            final ConnectionInfo connectionInfo = new ConnectionInfo ();
            // Each lookup falls back to the value ConnectionInfo already holds, so a missing PORT
            // keeps 443 and a missing HOST keeps null.
            connectionInfo.setHost (UiUtils.getStringArg (args, "HOST", connectionInfo.getHost ()));
            connectionInfo.setPort (UiUtils.getIntArg (args, "PORT", connectionInfo.getPort ()));

            // SSL is changed only when the argument is present; YES, TRUE, FORCE or TRY in any
            // case turn it on, any other value such as "no" turns it off.
            String val = UiUtils.getStringArg (args, "SSL", null);
			if (val != null)
				connectionInfo.setSsl (val.toUpperCase ().equals ("YES") || val.toUpperCase ().equals ("TRUE") 
				 || val.toUpperCase ().equals ("FORCE") || val.toUpperCase ().equals ("TRY"));

			connectionInfo.setUsername (UiUtils.getStringArg (args, "USERNAME", connectionInfo.getUsername ()));
            connectionInfo.setPassword (UiUtils.getStringArg (args, "PASSWORD", connectionInfo.getPassword ()));
            // These setters may take the value as a file name, reading its first trimmed line and
            // deleting the file.
            connectionInfo.setSessionId (UiUtils.getStringArg (args, "SESSION_ID", connectionInfo.getSessionId ()));
            connectionInfo.setRdmSessionId (UiUtils.getStringArg (args, "RDM_SESSION_ID", connectionInfo.getRdmSessionId ()));
            connectionInfo.setProxyConnectionIdForVideo (UiUtils.getStringArg (args, "PROXY_CONNECTION_ID_VIDEO", connectionInfo.getProxyConnectionIdForVideo ()));
            connectionInfo.setProxyConnectionIdForVm (UiUtils.getStringArg (args, "PROXY_CONNECTION_ID_VM", connectionInfo.getProxyConnectionIdForVm ()));
            connectionInfo.setProxyUseSsl (UiUtils.getBooleanArg (args, "PROXY_USE_SSL", connectionInfo.isProxyUseSsl ()));
            connectionInfo.setTargetPortId (UiUtils.getStringArg (args, "PORT_INSTANCE_ID", connectionInfo.getTargetPortId ()));
            connectionInfo.setTargetPortDatabaseId (UiUtils.getStringArg (args, "PORT_DATABASE_ID", connectionInfo.getTargetPortDatabaseId ()));
            connectionInfo.setPortName (UiUtils.getStringArg (args, "PORT_NAME", connectionInfo.getPortName ()));
            // Permissions default to an empty string rather than the current value, and UiUtils
            // turns the text into the permission object.
            connectionInfo.setKvmPermission (UiUtils.parseKvmPermission (UiUtils.getStringArg (args, "KVM_PERMISSION", "")));
            connectionInfo.setVmPermission (UiUtils.parseVmPermission (UiUtils.getStringArg (args, "VM_PERMISSION", "")));
            connectionInfo.setPowerPermission (UiUtils.parsePowerPermission (UiUtils.getStringArg (args, "POWER_PERMISSION", "")));
            connectionInfo.setVmPortType (UiUtils.getBooleanArg (args, "VM_PORT_TYPE", connectionInfo.isVmPortType ()));

            // For the default KVM type this needs a host, a port of at least 0, a target port id
            // and one form of authentication; the exception lands in the outer catch and halts
            // with 1.
            if (!connectionInfo.isValid ())
                throw new IllegalArgumentException ("Connection information missing");

            // Defaults to 10 seconds; 0 or less means the session is never closed automatically
            // after the switch event.
            int timeout = UiUtils.getIntArg (args, "TIMEOUT", 10);

        	// The holder is also the DeviceController, so both names refer to one object, which is
        	// started before any listener or connect call.
        	final ExternalRendererHolder renderer = new ExternalRendererHolder (client.logger, new MemoryDisplay ());
        	final DeviceController controller = renderer;

        	renderer.start ();
    		
    		client.logger.log (Level.INFO, "Connecting to " + connectionInfo.getHost () + ", port " + connectionInfo.getTargetPortId () + " ..." );

        	// The listener is added before the connect call below is made.
        	controller.addListener (new DeviceStateListenerAdapter () {
				@Override
        		public void onError (Exception e) {
					client.logger.log (Level.SEVERE, "KVM Client has been disconnected", e);
                	// Disconnect precedes dispose, then the process halts at once with status 1.
                	controller.disconnect ();
        			controller.dispose ();
        			Runtime.getRuntime ().halt (1);
        		}

				@Override
        		public void onEvent (ErrorInfo messageObj) {

        			// code sent after a successful switch to the port
        			if (messageObj.getCode () == 302120971) {

        				// The switch event only logs and schedules the shutdown; it is never
        				// treated as an error.
        				client.logger.log (Level.INFO, "Successfully switched to port " + connectionInfo.getPortName () + ".");
        				if (timeout > 0) {
        					client.logger.log (Level.INFO, "Disconnecting in " + timeout + " seconds.");
        					// The delay is in milliseconds, so a TIMEOUT of 10 gives 10000.
        					new Timer (). schedule (new TimerTask () {

        						@Override
        						public void run () {
        							client.logger.log (Level.INFO, "Disconnecting ....");
        							controller.disconnect ();
        							controller.dispose ();
        							client.logger.log (Level.INFO, " ... disconnected!");
        							// Status 0 marks a successful session.
        							Runtime.getRuntime ().halt (0);
        						}
        					}, timeout * 1000);
        				} 
        				// Returning here keeps the switch event from reaching the error check
        				// below.
        				return;
        			}

        			// Events that are not errors are ignored and leave the session running.
        			if (messageObj.isError ()) {

        				// UiUtils builds the message text from the event and the port name.
        				client.logger.log (Level.SEVERE, "Received error message " + UiUtils.getErrorMessageForPort (messageObj, connectionInfo.getPortName ()));
        		    	controller.disconnect ();
        				controller.dispose ();
        				Runtime.getRuntime ().halt (1);
        			}
        		}
        	});

        	// actual connect methods

			if (!StringUtils.isEmpty (connectionInfo.getSessionId ()))
				controller.connectWithSessionId (
						connectionInfo.getHost (), connectionInfo.getPort (), connectionInfo.isSsl (), 
						connectionInfo.getTargetPortId (), connectionInfo.getSessionId ());
			else
			if (!StringUtils.isEmpty (connectionInfo.getRdmSessionId ()))
				controller.connectWithRdmSession (
						connectionInfo.getHost (), connectionInfo.getPort (), connectionInfo.isSsl (), 
						connectionInfo.getTargetPortId (), connectionInfo.getRdmSessionId (), 
						connectionInfo.getProxyConnectionIdForVideo (), connectionInfo.getProxyUseSslText ());
			else
			if (!StringUtils.isEmpty (connectionInfo.getUsername ()) && !StringUtils.isEmpty (connectionInfo.getPassword ()))
				controller.connectWithCredentials (
						connectionInfo.getHost (), connectionInfo.getPort (), connectionInfo.isSsl (), 
						connectionInfo.getTargetPortId (), 	connectionInfo.getUsername (), connectionInfo.getPassword ());
			else
				throw new IllegalArgumentException (Localization.translate ("No authentication information available"));
        	
        	// Logged once the chosen connect call returns without throwing.
        	client.logger.log (Level.INFO, " ... connected!" );
        }
        // the final catch of the known or unknown
        catch (final Throwable e)
        {
        	// Catches every Throwable from setup and connect, including the missing-information
        	// exceptions above, and halts with status 1.
        	client.logger.log (Level.SEVERE, "Error running CHO KVM Client", e);
        	Runtime.getRuntime ().halt (1);
        }
    }
}
