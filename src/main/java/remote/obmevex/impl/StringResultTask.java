package remote.obmevex.impl;

import nn.pp.loader.FunctionTask;
import nn.pp.obmevex.QueryListener;

/**
 * Base for tasks that ask a QueryListener for a String result.
 */
abstract class StringResultTask extends FunctionTask<QueryListener, String> {
}
