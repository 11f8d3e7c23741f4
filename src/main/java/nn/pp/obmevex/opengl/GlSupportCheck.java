/*
 * Decides whether OpenGL can be used, and caches the answer. isAvailable runs probeOpenGl on its
 * first call and stores the Boolean result in a static field, which later calls return. The probe
 * first honors two switches, read from the environment or from system properties. It then requires
 * the GL2 profile and a maximum texture size of at least 2048. That size is read from a supplied
 * GL, or else from a 1x1 window opened only for the query. Any Throwable thrown during the probe
 * makes the result false.
 */
package nn.pp.obmevex.opengl;

import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that checks whether OpenGL works in this Java installation
 */
public final class GlSupportCheck {
	
	/**
	 * Null means no probe has run yet. Once set, changing NO_OPENGL or SKIP_OPENGL_CHECK later has
	 * no effect on isAvailable.
	 */
	private static Boolean cachedAvailable = null;
	
	public static boolean isAvailable(Logger log){
		
		if (cachedAvailable == null){
			// isAvailable is the only caller shown, and it passes null for gl, so a probe that
			// passes the switches and the profile check always takes the window path.
			cachedAvailable = probeOpenGl(log, null);
		}
		
		return cachedAvailable;
	}
	
	private static boolean probeOpenGl(final Logger log, GL gl){
		// NO_OPENGL is tested before SKIP_OPENGL_CHECK, so it wins when both are set. Only the
		// exact string "1" counts, whether it comes from the environment or from a system
		// property.
		if ("1".equals(System.getenv("NO_OPENGL")) || "1".equals(System.getProperty("NO_OPENGL"))){
			log.log(Level.INFO, "OpenGL is disabled");
			return false;
		}

		if ("1".equals(System.getenv("SKIP_OPENGL_CHECK")) || "1".equals(System.getProperty("SKIP_OPENGL_CHECK"))){
			log.log(Level.INFO, "Skipping OpenGL availability check");
			return true;
		}

		try{
			// Checked before any window is created, so a missing GL2 profile returns false without
			// a texture query.
			if (!GLProfile.isAvailable(GLProfile.GL2)){
				log.log(Level.INFO, "OpenGL profile 2.0 not available");
				return false;
			}

			final int maxTextureSize;
			if (gl != null){
				int[] arr = new int[1];
				gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, arr, 0);
				maxTextureSize = arr[0];
			} else {
				// Open a tiny window to obtain a GL context and query the limit from it
				final AtomicInteger result = new AtomicInteger(-1);
				
				GLCapabilities caps = new GLCapabilities(GLProfile.getDefault());
				GLWindow window = GLWindow.create(caps);
				
				window.addGLEventListener(new GLEventListener() {
					
					@Override public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) { }
					// Runs once the drawable's context is available. It sets the limit and calls
					// notify on the same monitor that the caller waits on below.
					@Override public void init(GLAutoDrawable drawable) {
						int[] a = new int[1];
						GL gl = drawable.getGL();
						gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, a, 0);
						synchronized (result) {
							result.set(a[0]);
							result.notify();
						}
					}

					@Override public void dispose(GLAutoDrawable drawable) { }
					@Override public void display(GLAutoDrawable drawable) { }
				});
				window.setSize(1, 1);
				window.setVisible(true);
				
				// Asks the window to draw, which gives the listener's init a chance to run before
				// the caller checks the result.
				window.display();
				synchronized (result) {
					// The check and the wait happen under the lock, so a notify sent before the
					// wait is not missed. If init does not run within 100 ms, the value stays -1.
					if (result.get() == -1){
						result.wait(100);
					}
				}
				window.destroy();
				
				maxTextureSize = result.get();
			}
			
			// Both -1 and any limit below 2048 give false. For example, 1024 gives false, while
			// 2048 and 4096 give true.
			boolean available = maxTextureSize >= 2048;
			log.log(Level.INFO, "Maximum texture size is " + maxTextureSize + " --> OpenGL is " + (available ? "" : "not ") + "usable");
			
			return available;

		} catch (Throwable t) {
			log.log(Level.WARNING, "Error checking for OpenGL availability", t);
			return false;
		}
		
	}
}
