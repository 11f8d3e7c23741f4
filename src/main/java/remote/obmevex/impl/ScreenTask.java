/*
 * Base for tasks whose value is a ServerEventListener, used by ScreenDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ServerEventListener;

abstract class ScreenTask extends ValueTask<ServerEventListener> {
}
