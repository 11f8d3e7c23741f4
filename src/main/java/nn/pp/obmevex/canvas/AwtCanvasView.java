/*
 * Gives CanvasBase a heavyweight AWT OpenGL canvas: createComponent builds a CanvasComponent from
 * the base's capabilities and attaches a RenderListener bound to that same canvas. The component
 * takes its size from the owning view. With live sizing on, it reads the target's size under
 * sizeLock and scales it if scaling is set; otherwise it uses the fixed size. It takes its
 * graphics configuration from its parent whenever the parent supplies one.
 */
package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.beans.Beans;
import java.util.logging.Logger;

import remote.obmevex.impl.DispatcherHub;

public final class AwtCanvasView extends CanvasBase {

	public AwtCanvasView(final Logger logger, final DispatcherHub dispatcherHub) {
		super(logger, dispatcherHub);
	}

	@Override
	protected final Component createComponent() {
		final CanvasComponent canvas;
		(canvas = new CanvasComponent(getCapabilities())).addGLEventListener(new RenderListener(canvas));
		return canvas;
	}

	public final class CanvasComponent extends GLCanvas implements SurfaceListener {

		private AwtCanvasView owner;

		public CanvasComponent(GLCapabilities capabilities) {
			super(capabilities);
			owner = AwtCanvasView.this;
		}

		@Override
		public final Dimension getPreferredSize() {
			final Dimension dim;
			if (owner.liveSizing) {
				synchronized (owner.sizeLock) {
					dim = owner.target.getSize();
					if (owner.scaled) {
						return owner.scale(dim);
					}
				}
			} else {
				return owner.fixedSize;
			}
			return dim;
		}

		@Override
		public final Dimension getMinimumSize() {
			// Pinning minimum and maximum to the preferred size keeps layout managers from giving
			// the canvas any other size.
			return getPreferredSize();
		}

		@Override
		public final Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		public final GraphicsConfiguration getGraphicsConfiguration() {
			GraphicsConfiguration gc = null;
			if (getParent() != null) {
				gc = getParent().getGraphicsConfiguration();
			}
			// Falls back to the canvas's own configuration only when there is no parent or the
			// parent returns none; the previous design-time flag is put back right after the call.
			if (gc == null) {
				// temporarily enable design time so the canvas hands out its own configuration
				final boolean designTime = Beans.isDesignTime();
				Beans.setDesignTime(true);
				gc = super.getGraphicsConfiguration();
				Beans.setDesignTime(designTime);
			}
			return gc;
		}
	}
}
