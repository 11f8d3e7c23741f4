/*
 * Base for tasks whose value is an InputListener, used by ServiceDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.InputListener;

abstract class InputTask extends ValueTask<InputListener> {
}
