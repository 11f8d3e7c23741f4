package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.logging.Logger;

import remote.obmevex.impl.DispatcherHub;

/**
 * Base of the OpenGL views. The surface component's size follows the remote screen (target)
 * while liveSizing is set, shrunk to fit the screen when scaled is set; otherwise it keeps
 * fixedSize.
 */
public abstract class CanvasBase {

	protected final Logger logger;
	protected final DispatcherHub dispatcherHub;

	protected volatile boolean liveSizing = true;
	protected volatile boolean scaled;
	/** Guards target. */
	protected final Object sizeLock = new Object();
	/** Size of the remote screen. */
	protected final Dimension target = new Dimension();
	protected volatile Dimension fixedSize = new Dimension();

	protected CanvasBase(final Logger logger, final DispatcherHub dispatcherHub) {
		this.logger = logger;
		this.dispatcherHub = dispatcherHub;
	}

	/** Creates the OpenGL surface component. */
	protected abstract Component createComponent();

	/** OpenGL 2, double buffered. */
	protected final GLCapabilities getCapabilities() {
		final GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
		capabilities.setDoubleBuffered(true);
		return capabilities;
	}

	/**
	 * Shrinks size to fit the usable screen area, keeping its aspect ratio; a size that fits is
	 * returned unchanged.
	 */
	protected final Dimension scale(final Dimension size) {
		if (GraphicsEnvironment.isHeadless() || size.width <= 0 || size.height <= 0) {
			return new Dimension(size);
		}
		final Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		final double factor = Math.min(1.0, Math.min((double) bounds.width / size.width, (double) bounds.height / size.height));
		return new Dimension((int) Math.round(size.width * factor), (int) Math.round(size.height * factor));
	}
}
