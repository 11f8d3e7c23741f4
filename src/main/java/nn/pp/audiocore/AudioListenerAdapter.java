package nn.pp.audiocore;

/**
 * AudioListener with empty methods, so a subclass overrides only the events it needs.
 */
public abstract class AudioListenerAdapter implements AudioListener
{
	@Override
	public void onStarted(boolean partial)
	{
	}

	@Override
	public void onFinished(boolean success)
	{
	}

	@Override
	public void onFailed(Exception e)
	{
	}
}
