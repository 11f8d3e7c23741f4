/*
 * Declares one query that reports whether something is supported.
 */
package nn.pp.text;

public interface Availability
{
	public boolean isSupported();
}
