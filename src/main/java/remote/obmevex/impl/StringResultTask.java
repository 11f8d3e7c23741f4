package remote.obmevex.impl;

import nn.pp.loader.FunctionTask;
import nn.pp.obmevex.Listener2;

/**
 * Base for tasks that ask a Listener2 for a String result.
 */
abstract class StringResultTask extends FunctionTask<Listener2, String> {
}
