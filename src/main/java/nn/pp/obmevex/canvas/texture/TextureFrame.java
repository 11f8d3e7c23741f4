/*
 * Holds the latest frame in client memory and turns it into OpenGL textures on demand. Pixels are
 * kept either as one int per pixel (packed) or as separate Y, U and V byte planes, all sized from
 * the padded dimensions. setPixelFormat and setSize reallocate that storage under the view's write
 * lock, and updateDirtyRect accumulates the region changed since the last upload. On the render
 * side, prepareFrame takes the read lock, creates textures lazily with the current GL and uploads
 * either the dirty region or the whole frame; release destroys those textures with a GL passed in.
 */
package nn.pp.obmevex.canvas.texture;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.texture.Texture;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.render.FrameSource;
import obmevex.impl.rfb.PixelFormatBase;
import nn.pp.obmevex.impl.rfb.img.YuvRgbConverter;
import remote.obmevex.impl.RenderView;

public class TextureFrame extends PixelFormatBase implements FrameSource {

	/**
	 * Starts true so the first prepareFrame uploads the whole frame; setSize and setPixelFormat
	 * set it again after reallocating.
	 */
	private boolean dirty = true;
	/**
	 * Single RGBA texture, used only in the packed format and created by prepareFrame.
	 */
	private Texture texture;
	/**
	 * Three luminance textures indexed 0 for Y, 1 for U and 2 for V, matching the plane order in
	 * uploadPlanes.
	 */
	private Texture[] textures;
	/**
	 * Union of regions changed since the last successful upload, clipped to width and height; null
	 * means nothing is pending.
	 */
	private Rectangle dirtyRect = null;
	/**
	 * Visible size; storage uses the padded size, so row strides come from paddedWidth instead.
	 */
	private int width, height;
	private int[] pixels;
	private ByteBuffer bufferY, bufferU, bufferV;

	public TextureFrame(RenderView view, Logger logger) {
		super(view, logger);
	}

	@Override
	public final int[] getSupportedFormats() {
		// Returns a fresh array on each call, so callers may modify it.
		return new int[] { PixelFormat.PACKED, PixelFormat.YUV420, PixelFormat.YUV422, PixelFormat.YUV444 };
	}

	@Override
	public final synchronized void setPixelFormat(int fmt) {
		// An unchanged format keeps the current buffers and their content rather than reallocating
		// them.
		if (format == fmt) {
			return;
		}
		ReadWriteLock lock;
		if ((lock = view.getLock()) != null) {
			lock.writeLock().lock();
		}
		try {
			clearBuffers();
			if (fmt == PixelFormat.PACKED) {
				if (pixels == null) {
					pixels = new int[paddedWidth * paddedHeight];
				}
			} else {
				int splitX, splitY;
				if (fmt == PixelFormat.YUV420) {
					splitX = 2;
					splitY = 2;
				} else if (fmt == PixelFormat.YUV422) {
					splitX = 2;
					splitY = 1;
				} else if (fmt == PixelFormat.YUV444) {
					splitX = 1;
					splitY = 1;
				} else {
					// The finally block still releases the write lock when this throws.
					throw new UnsupportedOperationException();
				}
				// Y is full resolution, and each chroma plane is divided by the subsampling: a
				// 640x480 padded frame in YUV420 gets 307200 Y bytes and 76800 bytes each for U
				// and V.
				this.bufferY = ByteBuffer.allocateDirect(paddedWidth * paddedHeight);
				this.bufferU = ByteBuffer.allocateDirect((paddedWidth * paddedHeight) / splitX / splitY);
				this.bufferV = ByteBuffer.allocateDirect((paddedWidth * paddedHeight) / splitX / splitY);
				for (int i = 0; i < (paddedWidth * paddedHeight) / splitX / splitY; ++i) {
					// 0x80 is the neutral chroma value, so areas not yet written show without a
					// colour tint.
					this.bufferU.put((byte) 0x80);
					this.bufferV.put((byte) 0x80);
				}
				// Rewinding after the fill puts the position back at 0 for later writers and
				// uploads.
				this.bufferU.rewind();
				this.bufferV.rewind();
				// Dropping the packed array makes getPixels return null while a planar format is
				// active.
				this.pixels = null;
			}
			// The format changes last, under the write lock, so readers never see a format without
			// its buffers; the next prepareFrame uploads the whole frame.
			this.format = fmt;
			this.dirty = true;
		} finally {
			if (lock != null) {
				lock.writeLock().unlock();
			}
		}
	}

	@Override
	public final Rectangle updateDirtyRect(final Rectangle rect) {
		ReadWriteLock lock;
		if ((lock = view.getLock()) != null) {
			// Callers must already hold the view's write lock, because prepareFrame reads and
			// clears dirtyRect under the read lock.
			assert ((ReentrantReadWriteLock) lock).isWriteLockedByCurrentThread();
		}
		final Rectangle r = super.updateDirtyRect(rect);
		// Accumulates rather than replaces: with width 640 and height 480, a pending (0,0,10,10)
		// and an incoming r of (630,470,20,20) give a union of (0,0,650,490), which the clamps
		// below cut to (0,0,640,480).
		if (dirtyRect == null) {
			dirtyRect = new Rectangle(r);
		} else {
			dirtyRect = dirtyRect.union(r);
		}
		if (dirtyRect.x + dirtyRect.width > width) {
			dirtyRect.width = width - dirtyRect.x;
		}
		if (dirtyRect.y + dirtyRect.height > height) {
			dirtyRect.height = height - dirtyRect.y;
		}
		// Returns the superclass's rectangle, not the accumulated one.
		return r;
	}

	@Override
	public final synchronized void setSize(int width, int height) {
		ReadWriteLock lock;
		if ((lock = view.getLock()) != null) {
			lock.writeLock().lock();
		}
		// width and height hold the visible size; the buffers below are sized from paddedWidth and
		// paddedHeight instead.
		this.width = width;
		this.height = height;
		super.setSize(width, height);
		try {
			clearBuffers();
			if (format == PixelFormat.PACKED) {
				// Unlike setPixelFormat, packed storage is always reallocated here, discarding the
				// old pixels.
				pixels = new int[paddedWidth * paddedHeight];
			} else {
				int splitX, splitY;
				if (format == PixelFormat.YUV420) {
					splitX = 2;
					splitY = 2;
				} else if (format == PixelFormat.YUV422) {
					splitX = 2;
					splitY = 1;
				} else if (format == PixelFormat.YUV444) {
					splitX = 1;
					splitY = 1;
				} else {
					throw new UnsupportedOperationException();
				}
				this.bufferY = ByteBuffer.allocateDirect(paddedWidth * paddedHeight);
				this.bufferU = ByteBuffer.allocateDirect((paddedWidth * paddedHeight) / splitX / splitY);
				this.bufferV = ByteBuffer.allocateDirect((paddedWidth * paddedHeight) / splitX / splitY);
				for (int i = 0; i < (paddedWidth * paddedHeight) / splitX / splitY; ++i) {
					this.bufferU.put((byte) 0x80);
					this.bufferV.put((byte) 0x80);
				}
				this.bufferU.rewind();
				this.bufferV.rewind();
				this.pixels = null;
			}
			// The format itself is kept; only the storage and the full-upload flag change.
			this.dirty = true;
		} finally {
			if (lock != null) {
				lock.writeLock().unlock();
			}
		}
	}

	private void ensureTextures() {
		// Created once and kept until release clears the array.
		if (textures == null) {
			textures = new Texture[3];
			for (int z = 0; z < textures.length; ++z) {
				textures[z] = new Texture(GL.GL_TEXTURE_2D);
			}
		}
	}

	/**
	 * Uploads the planes in the order Y, U, V. dirty may be null only when wholeScreen is true,
	 * and buildFrame guarantees this by calling here only when one of the two holds.
	 */
	private void uploadPlanes(GL2 gl, boolean wholeScreen, Rectangle dirty, int format) {
		assert textures != null;
		int splitX, splitY;
		ByteBuffer buffer;
		if (format == PixelFormat.YUV420) {
			splitX = 2;
			splitY = 2;
		} else if (format == PixelFormat.YUV422) {
			splitX = 2;
			splitY = 1;
		} else if (format == PixelFormat.YUV444) {
			splitX = 1;
			splitY = 1;
		} else {
			throw new UnsupportedOperationException();
		}
		for (int z = 0; z < textures.length; ++z) {
			assert textures[z] != null;
			buffer = null;
			switch (z) {
				case 0:
					buffer = this.bufferY;
					break;
				case 1:
					buffer = this.bufferU;
					break;
				case 2:
					buffer = this.bufferV;
					break;
				default:
					assert false;
			}
			// A missing plane ends the upload early and leaves the remaining planes unchanged.
			if (buffer == null) {
				return;
			}
			buffer.rewind();
			// Chroma dimensions round the visible size down (width 641 in YUV420 gives 320
			// columns), while the stride uses the padded width so GL skips the padding bytes in
			// each row.
			final int planeWidth = z == 0 ? width : width / splitX;
			final int planeHeight = z == 0 ? height : height / splitY;
			final int stride = z == 0 ? (paddedWidth) : (paddedWidth) / splitX;
			gl.glPixelStorei(GL2.GL_UNPACK_ROW_LENGTH, stride);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textures[z].getTextureObject(gl));
			// Checks that the buffer holds every padded row the plane height needs before handing
			// it to GL.
			if (buffer.remaining() < stride * planeHeight) {
				logger.log(Level.WARNING, "OpenGL buffer underrun detected!");
				return;
			} else {
				// A dirty rect that covers exactly the whole visible frame takes the full-upload
				// path.
				if (!wholeScreen && (dirty.width != width || dirty.height != height || dirty.x != 0 || dirty.y != 0)) {
					try {
						// Chroma rect rounds the start down and the end up so every touched sample
						// is included: in YUV420, luma rect (3,5,4,2) becomes (1,2,3,2).
						Rectangle r = z == 0 ? dirty
								: new Rectangle(dirty.x / splitX, dirty.y / splitY,
										(dirty.x + dirty.width + splitX - 1) / splitX - dirty.x / splitX,
										(dirty.y + dirty.height + splitY - 1) / splitY - dirty.y / splitY);
						// Start position is the rect's top-left inside the padded plane;
						// GL_UNPACK_ROW_LENGTH then steps down one whole stride per row.
						buffer.position(stride * r.y + r.x);
						gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, r.x, r.y, r.width, r.height, GL2.GL_LUMINANCE,
								GL.GL_UNSIGNED_BYTE, buffer);
					} catch (Exception ex) {
						// mass failsafe
						buffer.rewind();
						// Any failure in the partial path falls back to re-uploading the whole
						// plane from the start of the buffer.
						gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_LUMINANCE, planeWidth, planeHeight, 0,
								GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, buffer);
					}
				} else {
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_LUMINANCE, planeWidth, planeHeight, 0, GL2.GL_LUMINANCE,
							GL.GL_UNSIGNED_BYTE, buffer);
				}
				try {
					// Mipmaps are regenerated after every upload; a failure is only logged.
					gl.glGenerateMipmap(GL.GL_TEXTURE_2D);
				} catch (GLException ex) {
					logger.log(Level.WARNING, "Could not generate mipmap");
				}
			}
		}
		// Unbinds the texture and resets the row length so later GL calls see default unpacking.
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glPixelStorei(GL2.GL_UNPACK_ROW_LENGTH, 0);
	}

	/**
	 * Builds a new Frame that lists the textures to draw. It returns null when storage for the
	 * current format is missing or the format is unknown, and prepareFrame then treats the frame
	 * as not uploaded.
	 */
	private Frame buildFrame(GL2 gl, boolean wholeScreen) {
		Frame frame = new Frame();
		frame.format = format;
		if (format == PixelFormat.PACKED) {
			if (pixels == null) {
				return null;
			}
			// Uploads only when forced or something changed; otherwise the texture keeps its last
			// content and is still returned.
			if (wholeScreen || dirtyRect != null) {
				assert texture != null;
				// IntBuffer.wrap shares the pixels array without copying it.
				final IntBuffer b = IntBuffer.wrap(pixels);
				gl.glPixelStorei(GL2.GL_UNPACK_ROW_LENGTH, paddedWidth);
				// Row length and 4-byte alignment match the int-per-pixel padded layout;
				// afterwards, alignment is set to 1 and row length to 0.
				gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
				gl.glBindTexture(GL.GL_TEXTURE_2D, texture.getTextureObject(gl));
				if (!wholeScreen && (dirtyRect.width != width || dirtyRect.height != height || dirtyRect.x != 0
						|| dirtyRect.y != 0)) {
					try {
						// Offset in ints is padded row stride times y plus x: dirty (10,20) with
						// paddedWidth 640 starts at 12810.
						b.position((paddedWidth * dirtyRect.y) + dirtyRect.x);
						gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height,
								GL2.GL_BGRA, GL.GL_UNSIGNED_BYTE, b);
					} catch (Exception ex) {
						// mass failsafe
						b.rewind();
						gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_BGRA,
								GL.GL_UNSIGNED_BYTE, b);
					}
				} else {
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_BGRA, GL.GL_UNSIGNED_BYTE,
							b);
				}
				try {
					gl.glGenerateMipmap(GL.GL_TEXTURE_2D);
				} catch (GLException ex) {
					logger.log(Level.WARNING, "Could not generate mipmap");
				}
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
				gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
				gl.glPixelStorei(GL2.GL_UNPACK_ROW_LENGTH, 0);
			}
			frame.textures = new Texture[] { texture };
		} else if (format == PixelFormat.YUV420 || format == PixelFormat.YUV422 || format == PixelFormat.YUV444) {
			if (bufferY == null) {
				return null;
			}
			if (wholeScreen || dirtyRect != null) {
				uploadPlanes(gl, wholeScreen, dirtyRect, format);
			}
			// Returns the shared textures array, not a copy.
			frame.textures = textures;
		} else {
			return null;
		}
		return frame;
	}

	@Override
	public final Frame prepareFrame(GL2 gl, boolean forceWhole) {
		ReadWriteLock lock;
		if ((lock = view.getLock()) != null) {
			// The read lock keeps setSize, setPixelFormat and updateDirtyRect, which take or
			// require the write lock, from changing the buffers mid-upload.
			lock.readLock().lock();
		}
		try {
			// A pending dirty flag from setSize or setPixelFormat upgrades the request to a full
			// upload.
			forceWhole = forceWhole || dirty;
			if (format == PixelFormat.PACKED) {
				if (texture == null) {
					// generate texture(s) in this GL context
					texture = new Texture(GL.GL_TEXTURE_2D);
				}
			} else if (this.format == PixelFormat.YUV420 || this.format == PixelFormat.YUV422
					|| this.format == PixelFormat.YUV444) {
				if (textures == null) {
					this.ensureTextures();
				}
			}
			Frame frame;
			// Flags are cleared only when a frame was built, so a null result leaves the pending
			// upload for the next call.
			if ((frame = buildFrame(gl, forceWhole)) != null) {
				dirty = false;
				dirtyRect = null;
			}
			return frame;
		} finally {
			if (lock != null) {
				lock.readLock().unlock();
			}
		}
	}

	@Override
	public final void release(GL2 gl) {
		if (texture != null) {
			texture.destroy(gl);
			texture = null;
		}
		if (textures != null) {
			for (int z = 0; z < textures.length; ++z) {
				textures[z].destroy(gl);
			}
			textures = null;
		}
	}

	@Override
	public final synchronized void fillRect(int x, int y, int width, int height) {
		// Writes nothing into the buffers; the region is forwarded to the view with a null first
		// argument.
		view.drawRegion(null, x, y, width, height);
	}

	@Override
	public final int[] getPixels() {
		// Returns the live array, not a copy; it is null while a planar format is active or after
		// reset.
		return pixels;
	}

	@Override
	public final ByteBuffer getBufferY() {
		// Returns the live plane buffer, whose position is shared with uploads and
		// toBufferedImage.
		return this.bufferY;
	}

	@Override
	public final ByteBuffer getBufferU() {
		return this.bufferU;
	}

	@Override
	public final ByteBuffer getBufferV() {
		return this.bufferV;
	}

	@Override
	public final BufferedImage toBufferedImage() {
		// The image covers the padded size, so padding columns and rows are included.
		BufferedImage image = new BufferedImage(paddedWidth, paddedHeight, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		if (format == PixelFormat.PACKED) {
			if (this.pixels == null) {
				return null;
			}
			// Packed ints are copied straight into the ARGB raster.
			System.arraycopy(this.pixels, 0, pixels, 0, paddedWidth * paddedHeight);
		} else {
			if (bufferY == null) {
				return null;
			}
			bufferY.rewind();
			final byte[] y;
			// Buffers from allocateDirect usually expose no array, so the plane is copied out; the
			// get advances the position, which later readers undo by rewinding.
			if (bufferY.hasArray()) {
				y = bufferY.array();
			} else {
				y = new byte[bufferY.remaining()];
				bufferY.get(y);
			}
			bufferU.rewind();
			final byte[] u;
			if (bufferU.hasArray()) {
				u = bufferU.array();
			} else {
				u = new byte[bufferU.remaining()];
				bufferU.get(u);
			}
			bufferV.rewind();
			final byte[] v;
			if (bufferV.hasArray()) {
				v = bufferV.array();
			} else {
				v = new byte[bufferV.remaining()];
				bufferV.get(v);
			}
			// Any other format leaves the raster all zero.
			if (format == PixelFormat.YUV420) {
				new YuvRgbConverter().convertYuv420ToRgb(pixels, paddedWidth, paddedHeight, 0, 0, paddedWidth,
						paddedHeight, paddedWidth, y, 0, u, 0, v, 0, null);
			} else if (format == PixelFormat.YUV422) {
				new YuvRgbConverter().convertYuv422ToRgb(pixels, paddedWidth, paddedHeight, 0, 0, paddedWidth,
						paddedHeight, paddedWidth, y, 0, u, 0, v, 0, null);
			} else if (format == PixelFormat.YUV444) {
				new YuvRgbConverter().convertYuv444ToRgb(pixels, paddedWidth, paddedHeight, 0, 0, paddedWidth,
						paddedHeight, paddedWidth, y, 0, u, 0, v, 0, null);
			}
		}
		return image;
	}

	private void clearBuffers() {
		// clear only resets position and limit; dropping the reference is what leaves the buffer
		// to the garbage collector.
		if (bufferY != null) {
			bufferY.clear();
			bufferY = null;
		}
		if (bufferU != null) {
			bufferU.clear();
			bufferU = null;
		}
		if (bufferV != null) {
			bufferV.clear();
			bufferV = null;
		}
	}

	@Override
	public void reset() {
		// After reset, buildFrame returns null until setSize or a change of format reallocates
		// storage, because setPixelFormat returns early when given the current format.
		pixels = null;
		clearBuffers();
		super.reset();
	}
}
