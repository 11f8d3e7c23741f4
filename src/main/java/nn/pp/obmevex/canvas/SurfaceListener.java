package nn.pp.obmevex.canvas;

/**
 * Marks the OpenGL surface component of a canvas view.
 */
public interface SurfaceListener {
}
