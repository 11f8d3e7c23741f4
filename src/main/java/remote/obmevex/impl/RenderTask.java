package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import obmevex.impl.rfb.RfbHandler;

/**
 * Base for the tasks RenderCommands queues for protocol handlers.
 */
abstract class RenderTask extends ValueTask<RfbHandler> {
}
