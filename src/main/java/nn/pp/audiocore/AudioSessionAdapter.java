package nn.pp.audiocore;

import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;

/**
 * Adapter for both listener kinds of an audio session: register it with addAudioListener and
 * addErrorListener. A failure of the running session arrives as onError, a device event or error
 * as onMessage(ErrorInfo); plain text messages are ignored.
 */
public abstract class AudioSessionAdapter extends AudioListenerAdapter implements Listener2
{
	@Override
	public void onFailed(Exception e)
	{
		onError(e);
	}

	public void onError(Exception e)
	{
	}

	@Override
	public void onEvent(ErrorInfo errorInfo)
	{
		onMessage(errorInfo);
	}

	public void onMessage(ErrorInfo errorInfo)
	{
	}

	@Override
	public void onMessage(String message)
	{
	}
}
