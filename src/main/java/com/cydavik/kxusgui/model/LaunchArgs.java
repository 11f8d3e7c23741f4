package com.cydavik.kxusgui.model;

/**
 * Holds the user name and the password of the scanner's login. Both stay null with the no-argument constructor.
 */
public final class LaunchArgs {

	private String username;
	private String password;

	public LaunchArgs () {}

    public LaunchArgs(final String libBasePath, final String hostPlatform, final String jvmBit, final String host, final String port, final String sslRequired,
    		final String targetPortId, final String username, final String password, final String targetPortDbId, final String cookies,
    		final String kvmRole, final String vmRole, final String powerRole, final String cdRole, final String portName,
    		final String devDbId, final String devDbKey, final boolean isDebugMode, final boolean useFileLocker) {
    	this.username = username;
    	this.password = password;
    }

	/**
	 * @return the user name
	 */
	public final String getUsername() {
		return this.username;
	}

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return this.password;
	}
}
