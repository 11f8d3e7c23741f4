package nn.pp.audiocore;

import java.util.EventListener;

/**
 * Events of an audio session. onStarted follows a successful connect; a session that ran ends with
 * exactly one of onFinished or onFailed.
 */
public interface AudioListener extends EventListener
{
	/**
	 * partial is true when the session started with only part of what was asked for (one of
	 * the two local lines could not be opened).
	 */
	public void onStarted(boolean partial);

	/**
	 * success is false when the device ended the session with an error code or the client
	 * disconnected because the link was lost.
	 */
	public void onFinished(boolean success);

	/**
	 * The connection to the device or a local line broke while the session ran.
	 */
	public void onFailed(Exception e);
}
