/*
 * Holds one shared encoding name, UTF-8 by default, which is read and set under the class lock.
 */
package nn.pp.text;

import java.util.ResourceBundle;

public final class Localization
{
	private static ResourceBundle bundle = null;
	private static String encoding = java.nio.charset.StandardCharsets.UTF_8.name();

	// Returns the text as given; no bundle lookup is done.
	public static String translate(String s)
	{
		return s;

	}

	public static synchronized String getEncoding()
	{
		return encoding;
	}

	public static synchronized java.nio.charset.Charset getCharset()
	{
		return java.nio.charset.Charset.forName(encoding);
	}

	public static synchronized void setEncoding(String e)
	{
		// The name is stored upper-cased, so getEncoding may differ from the string given; a null
		// argument throws.
		encoding = e.toUpperCase();
	}

}
