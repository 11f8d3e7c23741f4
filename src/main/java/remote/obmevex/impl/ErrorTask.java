package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.ErrorListener;

/**
 * Base for the tasks ViewCommands queues for ErrorListener values.
 */
abstract class ErrorTask extends ValueTask<ErrorListener> {
}
