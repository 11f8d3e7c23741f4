/*
 * Interface for an object that accepts ViewerEvent instances and exposes its ViewerInput.
 */
package remote.obmevex.impl;

import nn.pp.obmevex.impl.input.ViewerEvent;
import nn.pp.obmevex.impl.input.ViewerInput;

public interface ViewHost {
	public void processViewerEvent(ViewerEvent w);
	public ViewerInput getViewerInput();
}
