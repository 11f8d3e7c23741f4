/*
 * Base for tasks whose value is a StateListener, used by SettingsDispatcher.
 */
package remote.obmevex.impl;

import nn.pp.loader.ValueTask;
import nn.pp.obmevex.StateListener;

abstract class LocaleTask extends ValueTask<StateListener> {
}
