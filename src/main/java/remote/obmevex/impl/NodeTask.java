/*
 * Base for tasks whose value is a ListenerSet, used by NodeDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ListenerSet;

abstract class NodeTask extends ValueTask<ListenerSet> {
}
