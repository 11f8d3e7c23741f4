package nn.pp.text;

/**
 * An event or error reported by the device. The two top bits of the code carry its severity
 * (0 success, 1 information, 2 warning, 3 error), which getSeverity reports as 1 to 4.
 */
public class ErrorInfo
{
	private final int kind;
	private final int code;
	private final boolean fatal;
	private final String message;

	/**
	 * kind 0 is an event, 1 an error; fatal marks an error after which the session cannot go on.
	 */
	public ErrorInfo(int kind, int code, boolean fatal, String message)
	{
		this.kind = kind;
		this.code = code;
		this.fatal = fatal;
		this.message = message;
	}

	public ErrorInfo(int kind, int code)
	{
		this(kind, code, false, null);
	}

	public final int getCode()
	{
		return code;
	}

	public final String getMessage()
	{
		return message;
	}

	public final int getSeverity()
	{
		return kind == 1 ? 4 : (code >>> 30) + 1;
	}

	public final boolean isError()
	{
		return getSeverity() == 4;
	}

	public final boolean isFatal()
	{
		return fatal;
	}

	/**
	 * The two disconnect codes, which the notifications title "Disconnected".
	 */
	public final boolean isConnectionLost()
	{
		return code == 302383106 || code == 302383107;
	}

	public final ErrorInfo copy()
	{
		return new ErrorInfo(kind, code, fatal, message);
	}
}
