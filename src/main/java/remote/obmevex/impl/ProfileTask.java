/*
 * Base for tasks whose value is a ViewerListener, used by ProfileDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ViewerListener;

abstract class ProfileTask extends ValueTask<ViewerListener> {
}
