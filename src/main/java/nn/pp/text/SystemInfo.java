package nn.pp.text;

/**
 * Facts about the environment the client runs in.
 */
public final class SystemInfo
{
	private static final SystemInfo instance = new SystemInfo();

	private SystemInfo()
	{
	}

	public static SystemInfo getInstance()
	{
		return instance;
	}

	/**
	 * True when a security manager forbids loading native libraries.
	 */
	@SuppressWarnings("removal")
	public boolean isRestricted()
	{
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager == null)
		{
			return false;
		}
		try
		{
			securityManager.checkPermission(new RuntimePermission("loadLibrary.*"));
			return false;
		}
		catch (SecurityException e)
		{
			return true;
		}
	}
}
