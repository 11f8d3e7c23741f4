package com.cydavik.kxusgui.model;

import com.cydavik.kxusgui.util.StringUtils;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.obmevex.permission.FileTransferPermission;
import nn.pp.obmevex.permission.InputPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Holds all known information to set up and run a VNC or KVM connection session. 
 */
public class ConnectionInfo
{
	/**
	 * The kind of remote connection
	 */
	public enum ConnectionType
	{
		/**
		 * VNC needs only host and port in isValid. KVM also needs a target port and
		 * authentication.
		 */
		KVM, VNC
	}
	/**
	 * The most simple constructor
	 */
	public ConnectionInfo () { }

	/**
	 * The copy constructor
	 * @param original
	 */
	public ConnectionInfo (final ConnectionInfo original) {
		// A full copy also takes over null and empty strings.
		copyFields (original, true);
	}

	/**
	 * the type of connection
	 */
	private ConnectionType connectionType = ConnectionType.KVM;

	/**
	 * IP or host name
	 */
    private String host;
    /**
     * Port for accessing the remote service.
     */
    private int port = 443;
    /**
     * Whether we should use SSL/TLS for the connection establishment.
     */
    private boolean ssl = true;
    private String username;
    private String password;
    /**
     * sessionId and rdmSessionId may come from a file, see readFirstLine.
     */
    private String sessionId;
    private String rdmSessionId;
    private String proxyConnectionIdForVideo;
    private String proxyConnectionIdForVm;
    private boolean proxyUseSsl = false;
    /**
     * Database ID of the remote device
     */
    private String deviceDatabaseId;
    /**
     * The target port on the remote device
     */
    private String targetPortId;
    /**
     * The database ID of the port, beware the difference.
     */
    private String targetPortDatabaseId;
    /**
     * The human readable name of the port
     */
    private String portName;
    /**
     * The KVM permission of the user
     */
    private InputPermission kvmPermission;
    /**
     * The VM permission of the user
     */
    private ClipboardPermission vmPermission;
    /**
     * The power permission of the user
     */
    private FileTransferPermission powerPermission;
    private boolean vmPortType = true;

	/**
	 * Used in constructors
	 * @param original the original object
	 * @param shallCopyEverything all fields if this is a full copy operation
	 */
	private void copyFields (final ConnectionInfo original, final boolean shallCopyEverything) {
		// The type, port, ssl, proxyUseSsl, permissions and vmPortType are always copied, even in
		// a merge. Permission objects are shared by reference. Strings are copied in a merge only
		// when non-empty, so a merge never clears a value that is set.
		this.connectionType = original.connectionType;
		if (shallCopyEverything || !StringUtils.isEmpty (original.host))
			this.host = original.host;
		this.port = original.port;
		this.ssl = original.ssl;
		if (shallCopyEverything || !StringUtils.isEmpty (original.username))
			this.username = original.username;
		if (shallCopyEverything || !StringUtils.isEmpty (original.password))
			this.password = original.password;
		if (shallCopyEverything || !StringUtils.isEmpty (original.sessionId))
			this.sessionId = original.sessionId;
		if (shallCopyEverything || !StringUtils.isEmpty (original.rdmSessionId))
			this.rdmSessionId = original.rdmSessionId;
		if (shallCopyEverything || !StringUtils.isEmpty (original.proxyConnectionIdForVideo))
			this.proxyConnectionIdForVideo = original.proxyConnectionIdForVideo;
		if (shallCopyEverything || !StringUtils.isEmpty (original.proxyConnectionIdForVm))
			this.proxyConnectionIdForVm = original.proxyConnectionIdForVm;
		this.proxyUseSsl = original.proxyUseSsl;
		if (shallCopyEverything || !StringUtils.isEmpty (original.deviceDatabaseId))
			this.deviceDatabaseId = original.deviceDatabaseId;
		if (shallCopyEverything || !StringUtils.isEmpty (original.targetPortId))
			this.targetPortId = original.targetPortId;
		if (shallCopyEverything || !StringUtils.isEmpty (original.targetPortDatabaseId))
			this.targetPortDatabaseId = original.targetPortDatabaseId;
		if (shallCopyEverything || !StringUtils.isEmpty (original.portName))
			this.portName = original.portName;
		this.kvmPermission = original.kvmPermission;
		this.vmPermission = original.vmPermission;
		this.powerPermission = original.powerPermission;
		this.vmPortType = original.vmPortType;
	}

	/**
	 * Copy all field values from the given connection info.
	 * @param original
	 */
	public final void copyFrom (final ConnectionInfo original) {
		copyFields (original, true);
	}

	/**
	 * Copy field values from the given connection info; strings only if they are not empty.
	 * @param original
	 */
	public final void mergeFrom (final ConnectionInfo original) {
		// port and ssl are still overwritten here. Merging a default object resets the port to
		// 443.
		copyFields (original, false);
	}

	/**
	 * Builds the port info from the port and permission fields.
	 * @return the new port info
	 */
	public final PortInfo toPortInfo () 
	{
		// A target port id that starts with a digit becomes the device id. Any other id becomes
		// the device name. "12" gives deviceId "12", and "abc" gives deviceName "abc". An empty or
		// null id leaves both as "".
		String deviceId = "";
		String deviceName = "";

		if (!StringUtils.isEmpty (this.targetPortId)) {
			if (Character.isDigit (this.targetPortId.charAt (0))) {
				deviceId= this.targetPortId;
			} else {
				deviceName = this.targetPortId;
			}
		}

		return new PortInfo (deviceId, deviceName, this.portName, "", 
				this.kvmPermission, this.vmPermission, this.powerPermission, this.vmPortType);
	}

	/**
	 * @return string for logging all field values
	 */
	@Override
	public String toString () {
		// The password is always printed as xxx. The session id is printed under the label
		// ericKey, and the RDM session id in full.
		final StringBuilder sb = new StringBuilder ();
		sb	
			.append ("connectionType: " + this.connectionType + ", host: '" 	+ this.host + "', port: " 		+ this.port + ", ssl: " 	+ this.ssl + ",\n" 
				+ "username: '" + this.username + "', password: xxx,\n" 
				+ "ericKey: '" + this.sessionId + "', rdmSessionId: '" 	+ this.rdmSessionId + "',\n"
				+ "proxyConnectionIdForVideo: '"+ this.proxyConnectionIdForVideo
				+ "', proxyConnectionIdForVm: '"+ this.proxyConnectionIdForVm
				+ "', proxyUseSsl: "+ this.proxyUseSsl + ",\n"
				+ "deviceDatabaseId: '" 		+ this.deviceDatabaseId + "' targetPortId: '" + this.targetPortId + "', targetPortDatabaseId: "+ this.targetPortDatabaseId + ",\n"
				+ "portName: '" 				+ this.portName + "', isVmPortType: " 	+ this.vmPortType + ",\n"
				+ "kvmPermission: " 			+ this.kvmPermission + ", vmPermission: " 	+ this.vmPermission + ", powerPermission: " + this.powerPermission);

		return sb.toString ();
	}

	/**
	 * @return the connection type */
	public final ConnectionType getConnectionType () {
		return this.connectionType;
	}

	/**
	 * @param connectionType
	 */
	public final void setConnectionType (final ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * @return URI or host IP address.
	 */
	public final String getHost () {
		return this.host;
	}

	/**
	 * @param host URI or host IP address.
	 */
	public final void setHost (final String host) {
		this.host = host;
	}

	/**
	 * @return port to connect to
	 */
	public final int getPort () {
		return this.port;
	}

	/**
	 * @param port port to connect to
	 */
	public final void setPort (final int port) {
		this.port = port;
	}

	/**
	 * @return true if secure connection, false if plain
	 */
	public final boolean isSsl () {
		return this.ssl;
	}

	/**
	 * @param ssl true if secure connection, false if plain
	 */
	public final void setSsl (final boolean ssl) {
		this.ssl = ssl;
	}

	/**
	 * @return the user name
	 */
	public final String getUsername () {
		return this.username;
	}

	/**
	 * @param username the user name
	 */
	public final void setUsername (final String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public final String getPassword () {
		return this.password;
	}

	/**
	 * @param password the password
	 */
	public final void setPassword (final String password) {
		this.password = password;
	}

	/**
	 * @return the sessionId
	 */
	public final String getSessionId () {
		return this.sessionId;
	}

	/**
	 * @param value the value or file name to set. If the value is a filename the file will
	 * be read and removed.
	 */
	public final void setSessionId (final String value) {
		// A value that names an existing file is replaced by the file's trimmed first line, and
		// the file is deleted.
		this.sessionId = readFirstLine (value);
	}

	/**
	 * @return the rdmSessionId
	 */
	public final String getRdmSessionId () {
		return this.rdmSessionId;
	}

	/**
	 * @param value the value or file name to set. If the value is a filename the file will
	 * be read and removed.
	 */
	public final void setRdmSessionId (final String value) {
		this.rdmSessionId = readFirstLine (value);
	}

	/**
	 * @return the databaseId of the device
	 */
	public final String getDeviceDatabaseId () {
		return this.deviceDatabaseId;
	}

	/**
	 * @param value the databaseId of the device containing the target
	 * that we re connect to.
	 */
	public final void setDeviceDatabaseId (final String value) {
		this.deviceDatabaseId = value;
	}

	/**
	 * @return the databaseId of the device as a number, -1 if it is none
	 */
	public final int getDeviceDatabaseIdAsInt () {
		// null or non-numeric ids give -1.
		try {
			return Integer.parseInt (this.deviceDatabaseId);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * @param value the id of the target port that we re connect to.
	 */
	public final void setTargetPortId (final String value) {
		this.targetPortId = value;
	}

	/**
	 * @return the id of the target port
	 */
	public final String getTargetPortId () {
		return this.targetPortId;
	}

	/**
	 * @param value the databaseId of the port in the database. Note the difference.
	 */
	public final void setTargetPortDatabaseId (final String value) {
		this.targetPortDatabaseId = value;
	}

	/**
	 * @return the databaseId of the port, otherwise one derived from the target port id
	 */
	public final String getTargetPortDatabaseId () {
		// An explicit database id wins. Otherwise a numeric target port id is prefixed with the
		// host: host "kx" and port "3" give "kx_3". A non-numeric id is returned as is. With both
		// empty the result is null.
		if (!StringUtils.isEmpty (this.targetPortDatabaseId)) {
			return this.targetPortDatabaseId;
		}
		if (!StringUtils.isEmpty (this.targetPortId)) {
			if (Character.isDigit (this.targetPortId.charAt (0))) {
				return this.host + "_" + this.targetPortId;
			} else {
				return this.targetPortId;
			}
		}
		return null;
	}

	/**
	 * @return the databaseId of the port as a number, -1 if it is none
	 */
	public final int getTargetPortDatabaseIdAsInt () {
		try {
			// Only the stored field is parsed, never the value derived by getTargetPortDatabaseId.
			// Empty or non-numeric gives -1.
			return StringUtils.isEmpty (this.targetPortDatabaseId)
					? -1
					: Integer.parseInt (this.targetPortDatabaseId);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * @param portName the port name
	 */
	public final void setPortName (final String portName) {
		this.portName = portName;
	}

	/**
	 * @return the port name
	 */
	public final String getPortName () {
		return this.portName;
	}

	/**
	 * @return the kvmPermission
	 */
	public final InputPermission getKvmPermission () {
		return this.kvmPermission;
	}

	/**
	 * @param kvmPermission the kvmPermission to set
	 */
	public final void setKvmPermission (final InputPermission kvmPermission) {
		this.kvmPermission = kvmPermission;
	}

	/**
	 * @return the vmPermission
	 */
	public final ClipboardPermission getVmPermission () {
		return this.vmPermission;
	}

	/**
	 * @param vmPermission the vmPermission to set
	 */
	public final void setVmPermission (final ClipboardPermission vmPermission) {
		this.vmPermission = vmPermission;
	}

	/**
	 * @return the powerPermission
	 */
	public final FileTransferPermission getPowerPermission () {
		return this.powerPermission;
	}

	/**
	 * @param powerPermission the powerPermission to set
	 */
	public final void setPowerPermission (final FileTransferPermission powerPermission) {
		this.powerPermission = powerPermission;
	}

	/**
	 * @return the vmPortType
	 */
	public final boolean isVmPortType () {
		return this.vmPortType;
	}

	/**
	 * @param vmPortType the vmPortType to set
	 */
	public final void setVmPortType (final boolean vmPortType) {
		this.vmPortType = vmPortType;
	}

	/**
	 * @return the proxy connection id for video
	 */
	public final String getProxyConnectionIdForVideo () {
		return this.proxyConnectionIdForVideo;
	}

	/**
	 * @param proxyConnectionIdForVideo the proxy connection id for video, will be cleared if empty
	 */
	public final void setProxyConnectionIdForVideo (final String proxyConnectionIdForVideo) {
		// An empty string is stored as null, so it counts as absent.
		this.proxyConnectionIdForVideo = StringUtils.isEmpty (proxyConnectionIdForVideo) ? null : proxyConnectionIdForVideo;
	}

	/**
	 * @return the proxy connection id for VM
	 */
	public final String getProxyConnectionIdForVm () {
		return this.proxyConnectionIdForVm;
	}

	/**
	 * @param proxyConnectionIdForVm the proxy connection id for VM, will be cleared if empty
	 */
	public final void setProxyConnectionIdForVm (final String proxyConnectionIdForVm) {
		this.proxyConnectionIdForVm = StringUtils.isEmpty (proxyConnectionIdForVm) ? null : proxyConnectionIdForVm;
	}

	/**
	 * @return true if the proxy connection uses SSL.
	 */
	public final boolean isProxyUseSsl () {
		return this.proxyUseSsl;
	}

	public final String getProxyUseSslText () {
		// Text form for connectFull: "yes" or "no".
		return this.proxyUseSsl ? "yes" : "no";
	}

	/**
	 * @param proxyUseSsl true if the proxy connection uses SSL, otherwise false.
	 */
	public final void setProxyUseSsl (final boolean proxyUseSsl) {
		 this.proxyUseSsl = proxyUseSsl;
	}

	/**
	 * @return true if enough information is set for the connection type
	 */
	public final boolean isValid () {
		// For KVM, && binds tighter than ||: the session id, the RDM session id, or username and
		// password together are enough. Port 0 passes the check. A null type throws on the switch.
		switch (this.connectionType) {
			case KVM:
				return 
						!StringUtils.isEmpty (this.host) && this.port >= 0 &&
						!StringUtils.isEmpty (this.targetPortId) &&
						(!StringUtils.isEmpty (this.sessionId) || !StringUtils.isEmpty (this.rdmSessionId) || 
						 !StringUtils.isEmpty (this.username) && !StringUtils.isEmpty (this.password));

			case VNC:
				return 
						!StringUtils.isEmpty (this.host) && this.port >= 0
						;
		}
		// Reached only if a type has no case above.
		return false;
	} 

	/**
	 * @param fileNameOrValue either the value or the name of the file given from the command line parameter.
	 * @return the first line of the file, which is then deleted, or the given value
	 */
	private static String readFirstLine (final String fileNameOrValue) 
	{
		// A value starting with a quotation mark is kept whole, quote included.
		String result = fileNameOrValue;
		// a value starting with a quotation mark is never taken as a file name
		if (fileNameOrValue != null && !fileNameOrValue.startsWith ("\"")) {

			final File file = new File (fileNameOrValue);
			if (file.exists ()) {

				BufferedReader br = null;
		        try {
		            br = new BufferedReader (new InputStreamReader (new FileInputStream (file)));
		            // Only the first line is used, with surrounding whitespace trimmed; an empty file
		            // gives an empty value.
		            final String line = br.readLine ();
		            result = line != null ? line.trim () : "";
		        } catch (IOException ioEx) {
		        } finally {
		            try {
						if (br != null) br.close ();
					} catch (IOException e1) {}
		        }
				// The file is deleted even when reading failed. In that case the original value is
				// returned.
				file.delete ();
			}
		}
		return result;
	}
}
