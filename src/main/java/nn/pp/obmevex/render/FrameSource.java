package nn.pp.obmevex.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

/**
 * Supplies the remote screen to an OpenGL view as textures.
 */
public interface FrameSource {

	/**
	 * One frame ready to draw: a single RGBA texture for the packed format, or the Y, U and V
	 * textures for the planar formats.
	 */
	final class Frame {
		public int format;
		public Texture[] textures;
	}

	/**
	 * Uploads what changed (everything when forceWhole is set) in the current GL context; null
	 * when there is no frame yet.
	 */
	Frame prepareFrame(GL2 gl, boolean forceWhole);

	/** Frees the textures of the given GL context. */
	void release(GL2 gl);
}
