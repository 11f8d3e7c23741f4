package nn.pp.audiocore;

/**
 * An audio connection failed on the protocol level: the device answered with something the
 * client cannot use, or refused the connection with an error code.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ProtocolException(String message)
	{
		this(message, 0);
	}

	/**
	 * errorCode is the device's result code; 0 means the message alone describes the failure.
	 */
	public ProtocolException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
