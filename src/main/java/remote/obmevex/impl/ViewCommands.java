package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.ErrorListener;

/**
 * The registry of the session's ErrorListener values (input and media state).
 */
public final class ViewCommands extends ListenerRegistry<ErrorListener> {
}
