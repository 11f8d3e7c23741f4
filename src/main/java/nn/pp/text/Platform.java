/*
 * Answers operating-system and CPU questions from the os.name, os.arch and sun.arch.data.model
 * system properties, which are read again on each call.
 */
package nn.pp.text;

public final class Platform
{
	public static boolean isMac()
	{
		// This is a prefix test, so it matches every os.name that begins with Mac, including Mac
		// OS X.
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isMacOsX()
	{
		return System.getProperty("os.name").startsWith("Mac OS X");
	}

	public static boolean isSolaris()
	{
		return System.getProperty("os.name").startsWith("Sun");
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isLinux()
	{
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static boolean isAmd64()
	{
		return "amd64".equals(System.getProperty("os.arch")) || "x86_64".equals(System.getProperty("os.arch"));
	}

	public static boolean isX86()
	{
		return "x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch"));
	}

	public static boolean isArm32()
	{
		// A plain "arm" value needs the data model property to tell 32-bit from 64-bit.
		return "armv71".equals(System.getProperty("os.arch")) || ("arm".equals(System.getProperty("os.arch")) && "32".equals(System.getProperty("sun.arch.data.model")));
	}

	public static boolean isArm64()
	{
		return "armv81".equals(System.getProperty("os.arch")) || "aarch64".equals(System.getProperty("os.arch")) || ("arm".equals(System.getProperty("os.arch")) && "64".equals(System.getProperty("sun.arch.data.model")));
	}


	/**
	 * True on Windows, Linux or Mac OS X; other Mac names and Solaris give false.
	 */
	public static boolean isDesktop()
	{
		return isWindows() || isLinux() || isMacOsX();
	}
}
