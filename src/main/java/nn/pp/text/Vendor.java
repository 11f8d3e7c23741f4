/*
 * Fixes one vendor name when the class loads; the constructor maps a case-insensitive key to a
 * display name.
 */
package nn.pp.text;

public final class Vendor
{
	private static Vendor instance = new Vendor("northwind");

	private final String name;

	private static synchronized Vendor getInstance()
	{
		return instance;
	}

	public static String getName()
	{
		return getInstance().name;
	}

	private Vendor(String vendor)
	{
		// Any key that misses the first branch, including null, gets the default name.
		if ("southwind".equalsIgnoreCase(vendor))
		{
			name = "Southwind";
		}
		else if ("northwind".equalsIgnoreCase(vendor))
		{
			name = "Northwind";
		} else
		{
			name = "Northwind";
		}
	}

}
