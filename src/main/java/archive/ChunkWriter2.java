package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An output that pulls all the data of an input itself.
 */
public interface ChunkWriter2 {
    void readFrom(InputStream in) throws IOException;
}
