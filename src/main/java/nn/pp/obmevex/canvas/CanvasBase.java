package nn.pp.obmevex.canvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import nn.pp.obmevex.canvas.texture.TextureFrame;
import nn.pp.obmevex.render.FrameSource;
import obmevex.impl.rfb.PixelFormatBase;
import remote.obmevex.impl.DispatcherHub;
import remote.obmevex.impl.DisplayBase;

/**
 * Base of the OpenGL views: a display whose remote screen is drawn by an OpenGL surface
 * component from the frames of its {@link TextureFrame}; keys and pointer go to the session as in
 * any display. The surface component's size follows the remote screen (target) while liveSizing
 * is set, shrunk to fit the screen when scaled is set; otherwise it keeps fixedSize.
 */
public abstract class CanvasBase extends DisplayBase {

	protected final DispatcherHub dispatcherHub;

	protected volatile boolean liveSizing = true;
	protected volatile boolean scaled;
	/** Guards target. */
	protected final Object sizeLock = new Object();
	/** Size of the remote screen. */
	protected final Dimension target = new Dimension();
	protected volatile Dimension fixedSize = new Dimension();

	/** Taken by the decoders (write) and the surface (read). */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Component surface;
	private volatile TextureFrame frames;
	/** Set when the surface has a new GL context, whose textures are all to be uploaded. */
	private volatile boolean uploadWhole = true;

	protected CanvasBase(final Logger logger, final DispatcherHub dispatcherHub) {
		super(logger, dispatcherHub);
		this.dispatcherHub = dispatcherHub;
		setLayout(new BorderLayout());
		this.surface = createComponent();
		// The surface covers this display, so it takes the display's input.
		for (KeyListener l : getKeyListeners()) {
			this.surface.addKeyListener(l);
		}
		for (MouseListener l : getMouseListeners()) {
			this.surface.addMouseListener(l);
		}
		for (MouseMotionListener l : getMouseMotionListeners()) {
			this.surface.addMouseMotionListener(l);
		}
		for (MouseWheelListener l : getMouseWheelListeners()) {
			this.surface.addMouseWheelListener(l);
		}
		add(this.surface, BorderLayout.CENTER);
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

	/** The frame sink of a session shown in this view. */
	public final PixelFormatBase createFrameSink(final Logger logger) {
		final TextureFrame frame = new TextureFrame(this, logger);
		this.frames = frame;
		return frame;
	}

	/** The surface has a new GL context; its textures are made anew. */
	final void surfaceInitialized(final GL2 gl) {
		this.uploadWhole = true;
		final TextureFrame frame = this.frames;
		if (frame != null) {
			frame.release(gl);
		}
	}

	/** The surface's GL context goes away. */
	final void surfaceDisposed(final GL2 gl) {
		final TextureFrame frame = this.frames;
		if (frame != null) {
			frame.release(gl);
		}
	}

	/**
	 * Draws the current frame at the top left of the surface (width x height pixels, with a
	 * top-down projection), scaled as the display asks.
	 */
	final void drawFrame(final GL2 gl) {
		final TextureFrame frame = this.frames;
		if (frame == null) {
			return;
		}
		final FrameSource.Frame f = frame.prepareFrame(gl, this.uploadWhole);
		// The decoders write packed pixels only.
		if (f == null || f.format != PixelFormatBase.PixelFormat.PACKED) {
			return;
		}
		this.uploadWhole = false;
		final Dimension size = frame.getFrameSize();
		synchronized (this.sizeLock) {
			this.target.setSize(size);
		}
		final double factor = fitScale(size.width, size.height);
		final float w = (float) (size.width * factor);
		final float h = (float) (size.height * factor);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, f.textures[0].getTextureObject(gl));
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(0, 0);
		gl.glTexCoord2f(1, 0);
		gl.glVertex2f(w, 0);
		gl.glTexCoord2f(1, 1);
		gl.glVertex2f(w, h);
		gl.glTexCoord2f(0, 1);
		gl.glVertex2f(0, h);
		gl.glEnd();
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glDisable(GL.GL_TEXTURE_2D);
		this.renderedFrames.count();
	}

	@Override
	public final void drawRegion(final Image image, final int x, final int y, final int width, final int height) {
		this.surface.repaint();
	}

	@Override
	public void configureInput(final boolean localInput, final boolean allowed, final Dimension maxSize) {
		this.scaled = maxSize != null;
		super.configureInput(localInput, allowed, maxSize);
		this.surface.repaint();
	}

	/** The surface draws the picture. */
	@Override
	protected final Image getScreenshot() {
		return null;
	}

	@Override
	protected final void stopCapture() {
	}

	@Override
	public final ReadWriteLock getLock() {
		return this.lock;
	}

	/** The current frame (the surface's picture is not painted by Swing). */
	@Override
	public final BufferedImage getImage() {
		final TextureFrame frame = this.frames;
		return frame != null ? frame.toBufferedImage() : super.getImage();
	}

	/** The renderer's name. */
	@Override
	public final String getRendererName() {
		return "OpenGL";
	}
}
