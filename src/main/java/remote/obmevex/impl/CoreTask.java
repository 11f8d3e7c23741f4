/*
 * Base for tasks whose value is a ConnectionListener, used by CoreDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ConnectionListener;

abstract class CoreTask extends ValueTask<ConnectionListener> {
}
