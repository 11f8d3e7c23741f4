/*
 * Base for tasks whose value is a ConsoleEventListener, used by VersionDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ConsoleEventListener;

abstract class VersionTask extends ValueTask<ConsoleEventListener> {
}
