package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

/**
 * Draws the surface of a canvas view: a black background over the whole viewport.
 */
public final class RenderListener implements GLEventListener {

	/**
	 * The surface is the component this listener is added to; each callback receives it again.
	 */
	public RenderListener(final GLAutoDrawable surface) {
	}

	@Override
	public final void init(final GLAutoDrawable drawable) {
		drawable.getGL().glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public final void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height) {
		drawable.getGL().glViewport(x, y, width, height);
	}

	@Override
	public final void display(final GLAutoDrawable drawable) {
		drawable.getGL().glClear(GL.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public final void dispose(final GLAutoDrawable drawable) {
	}
}
