package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An input that hands all its remaining data to an output at once.
 */
public interface ChunkConsumer {
    void writeTo(OutputStream out) throws IOException;
}
