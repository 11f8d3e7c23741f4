/*
 * Event listener that receives either an ErrorInfo event or a plain text message.
 */
package nn.pp.text;

import java.util.EventListener;

public interface Listener2 extends EventListener
{
	public void onEvent(ErrorInfo errorInfo);

	public void onMessage(String message);
}
