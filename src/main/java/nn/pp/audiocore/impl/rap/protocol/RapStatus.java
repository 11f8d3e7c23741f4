package nn.pp.audiocore.impl.rap.protocol;

import nn.pp.text.loader.Message;

/**
 * Message type that adds no fields or behaviour to Message.
 */
public final class RapStatus extends Message
{
}
