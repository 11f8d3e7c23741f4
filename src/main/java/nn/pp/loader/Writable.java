package nn.pp.loader;

import java.io.IOException;

/**
 * Something that writes itself to a stream; CountingDataOutputStream.writeWith flushes after it.
 */
public interface Writable {
    public void write(CountingDataOutputStream out) throws IOException;
}
