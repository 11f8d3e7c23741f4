package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Draws the surface of a canvas view: a black background over the whole viewport and the
 * view's current frame on it.
 */
public final class RenderListener implements GLEventListener {

	private final GLAutoDrawable surface;

	/**
	 * The surface is the component this listener is added to, inside its canvas view.
	 */
	public RenderListener(final GLAutoDrawable surface) {
		this.surface = surface;
	}

	/** The canvas view the surface is shown in, or null while it is in none. */
	private CanvasBase view() {
		return (CanvasBase) SwingUtilities.getAncestorOfClass(CanvasBase.class, (Component) this.surface);
	}

	@Override
	public final void init(final GLAutoDrawable drawable) {
		drawable.getGL().glClearColor(0f, 0f, 0f, 1f);
		final CanvasBase view = view();
		if (view != null) {
			view.surfaceInitialized(drawable.getGL().getGL2());
		}
	}

	/** Pixel coordinates, the origin at the top left. */
	@Override
	public final void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height) {
		final GL2 gl = drawable.getGL().getGL2();
		gl.glViewport(x, y, width, height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public final void display(final GLAutoDrawable drawable) {
		drawable.getGL().glClear(GL.GL_COLOR_BUFFER_BIT);
		final CanvasBase view = view();
		if (view != null) {
			view.drawFrame(drawable.getGL().getGL2());
		}
	}

	@Override
	public final void dispose(final GLAutoDrawable drawable) {
		final CanvasBase view = view();
		if (view != null) {
			view.surfaceDisposed(drawable.getGL().getGL2());
		}
	}
}
