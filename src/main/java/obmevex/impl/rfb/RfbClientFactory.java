package obmevex.impl.rfb;

import java.util.logging.Logger;

import remote.obmevex.impl.RenderView;

/**
 * Creates the frame buffer a session decodes into, for its view.
 */
public interface RfbClientFactory {
  PixelFormatBase create(RenderView renderView, Logger logger);
}
