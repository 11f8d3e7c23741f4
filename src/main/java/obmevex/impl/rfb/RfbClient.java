package obmevex.impl.rfb;

import java.awt.Rectangle;

import nn.pp.obmevex.DeviceController;

/**
 * A packed pixel frame that decoded pixels are written into and then pushed to a view.
 */
public interface RfbClient {

  void setMode(DeviceController.Mode mode);

  /** Sets the frame size; the pixel rows are the padded width apart. */
  void resize(int width, int height);

  int[] getPixels();

  /** Marks a region as changed. */
  void invalidate(Rectangle rect);

  /** Hands the region to the view. */
  void flush(int x, int y, int width, int height);
}
