/*
 * Stand-in for the device-error exception of the device maker's virtual-media library (not
 * available): the device refused a virtual-media connection with an error code.
 */
package nn.pp.vmcore;

public class VmException extends VMCoreException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public VmException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
