/*
 * A Message subclass with one static configure method taking a stream and a size flag.
 */
package nn.pp.audiocore.impl.rap.protocol;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.text.loader.Message;

public final class RapConfig extends Message
{
	public static void configure(CountingDataInputStream stream, boolean varSize)
	{

	}
	
}
