/*
 * An empty Message subclass that adds no fields or methods.
 */
package nn.pp.obmevex.impl.rfb.V01_32;

import nn.pp.text.loader.Message;

public final class RfbOptionsV01_32 extends Message{
}
