package com.cydavik.kxusgui.model;

/**
 * Holds a token and a secret. Both stay null with the no-argument constructor.
 */
public final class LaunchArgs {

	private String token;
	private String secret;

	public LaunchArgs () {}

    public LaunchArgs(final String libBasePath, final String hostPlatform, final String jvmBit, final String host, final String port, final String sslRequired,
    		final String targetPortId, final String token, final String secret, final String targetPortDbId, final String cookies,
    		final String kvmRole, final String vmRole, final String powerRole, final String cdRole, final String portName,
    		final String devDbId, final String devDbKey, final boolean isDebugMode, final boolean useFileLocker) {
    	this.token = token;
    	this.secret = secret;
    }

	/**
	 * @return the token
	 */
	public final String getToken() {
		return this.token;
	}

	/**
	 * @return the secret
	 */
	public final String getSecret() {
		return this.secret;
	}
}
