/*
 * Writes bytes straight to the wrapped stream while counting them, and adds big- and little-endian
 * helpers. Failures are rethrown unchecked, so the write methods declare no IOException.
 * takeWrittenCount returns the count since its last call and resets it.
 */
package nn.pp.loader;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class CountingDataOutputStream extends DataOutputStream {
    /**
     * The wrapped stream; the overridden writes go to it directly, and getTarget exposes it.
     */
    private OutputStream target;
    private int written;

    public CountingDataOutputStream(OutputStream out) {
        super(out);
        this.target = out;
    }

    public final OutputStream getTarget() {
        return this.target;
    }

    /**
     * The count grows only after the target has accepted the byte; per the OutputStream contract,
     * only the low eight bits are written.
     */
    @Override
    public void write(int b) {
        try {
            this.target.write(b);
            synchronized (this) {
                this.written += 1;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * A zero length returns before touching the target or the count.
     */
    @Override
    public void write(byte[] b, int off, int len) {
        try {
            if (len == 0) {
                return;
            }
            this.target.write(b, off, len);
            synchronized (this) {
                this.written += len;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /**
     * 0x1234 is written as 0x12 then 0x34; writeShortLE reverses the order.
     */
    public final void writeShortBE(int v) {
        write((v >> 8) & 0xFF);
        write(v & 0xFF);
    }

    public final void writeShortLE(int v) {
        write(v & 0xFF);
        write((v >> 8) & 0xFF);
    }

    /**
     * Takes a long and writes its low 32 bits big-endian. Higher bits are dropped, so 0x100000001L
     * writes 00 00 00 01.
     */
    public final void writeInt(long v) {
        write((int) ((v >> 24) & 0xFFL));
        write((int) ((v >> 16) & 0xFFL));
        write((int) ((v >> 8) & 0xFFL));
        write((int) (v & 0xFFL));
    }

    public final void writeIntLE(long v) {
        write((int) (v & 0xFFL));
        write((int) ((v >> 8) & 0xFFL));
        write((int) ((v >> 16) & 0xFFL));
        write((int) ((v >> 24) & 0xFFL));
    }

    /**
     * Least significant byte first; the 0xFF mask makes the sign fill of the arithmetic shift
     * irrelevant.
     */
    public final void writeLongLE(long v) {
        write((int) (v & 0xFFL));
        write((int) ((v >> 8) & 0xFFL));
        write((int) ((v >> 16) & 0xFFL));
        write((int) ((v >> 24) & 0xFFL));
        write((int) ((v >> 32) & 0xFFL));
        write((int) ((v >> 40) & 0xFFL));
        write((int) ((v >> 48) & 0xFFL));
        write((int) ((v >> 56) & 0xFFL));
    }

    /**
     * Lets the Writable write itself to this stream, then flushes so the bytes reach the target.
     */
    public final void writeWith(Writable writable) {
        try {
            writable.write(this);
            flush();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final synchronized int takeWrittenCount() {
        try {
            return this.written;
        } finally {
            this.written = 0;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
	private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// Callers infer T as RuntimeException, so the unchecked cast lets the original throwable
		// propagate as is. The RuntimeException return type lets call sites write throw
		// rethrow(e).
		throw (T)t;
	}
}
