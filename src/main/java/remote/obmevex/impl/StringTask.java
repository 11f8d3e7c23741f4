/*
 * Base for tasks that ask an InputListener for a String result, used by
 * ServiceDispatcher.setUsers.
 */
package remote.obmevex.impl;

import nn.pp.loader.FunctionTask;
import nn.pp.obmevex.InputListener;

abstract class StringTask extends FunctionTask<InputListener, String> {
}
