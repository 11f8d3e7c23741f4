/*
 * Base for tasks whose value is a plain Object, used by ObjectDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;

abstract class ObjectTask extends ValueTask<Object> {
}
