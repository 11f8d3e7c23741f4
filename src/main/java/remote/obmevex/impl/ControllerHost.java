/*
 * Interface for an object that accepts ControlEvent instances and exposes its ViewerControls.
 */
package remote.obmevex.impl;

import nn.pp.obmevex.impl.controls.ControlEvent;
import nn.pp.obmevex.impl.controls.ViewerControls;

public interface ControllerHost {
	public void processControlEvent(ControlEvent w);
	public ViewerControls getViewerControls();
}
