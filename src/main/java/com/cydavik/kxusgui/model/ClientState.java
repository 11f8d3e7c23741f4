package com.cydavik.kxusgui.model;

/**
 * Immutable connection state of a client window: connected, logged in and paused.
 */
public final class ClientState {
	private final boolean connected;
	private final boolean loggedIn;
	private final boolean paused;

	public ClientState (final boolean connected, final boolean loggedIn, final boolean paused) {
		this.connected = connected;
		this.loggedIn = loggedIn;
		this.paused = paused;
	}

	public final boolean isConnected () {
		return this.connected;
	}

	public final boolean isLoggedIn () {
		return this.loggedIn;
	}

	public final boolean isPaused () {
		return this.paused;
	}
}
