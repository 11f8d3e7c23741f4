/*
 * Gives CanvasBase a lightweight Swing GLJPanel: createComponent builds it from the base's
 * capabilities and attaches a RenderListener bound to the panel. Its preferred size is the owning
 * view's target size, read under sizeLock and scaled when requested, or the fixed size when live
 * sizing is off. Minimum and maximum mirror that value, so layouts keep the panel at exactly that
 * size.
 */
package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.logging.Logger;

import remote.obmevex.impl.DispatcherHub;

public final class SwingPanelView extends CanvasBase {

	public SwingPanelView(final Logger logger, final DispatcherHub dispatcherHub) {
		super(logger, dispatcherHub);
	}

	@Override
	protected final Component createComponent() {
		final PanelComponent panel;
		(panel = new PanelComponent(getCapabilities())).addGLEventListener(new RenderListener(panel));
		return panel;
	}

	public final class PanelComponent extends GLJPanel implements SurfaceListener {

		private SwingPanelView owner;

		public PanelComponent(GLCapabilities capabilities) {
			super(capabilities);
			owner = SwingPanelView.this;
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
			return getPreferredSize();
		}

		@Override
		public final Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}
}
