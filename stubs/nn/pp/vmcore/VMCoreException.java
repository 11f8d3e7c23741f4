/*
 * Stand-in for the exception of the device maker's virtual-media library (not available): a
 * local drive or image cannot be read or described, or a virtual-media connection failed.
 */
package nn.pp.vmcore;

public class VMCoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VMCoreException(String message)
	{
		super(message);
	}
}
