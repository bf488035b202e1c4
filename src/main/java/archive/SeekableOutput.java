package archive;

import java.io.IOException;

/**
 * An output whose write position can be moved.
 */
public interface SeekableOutput {
    boolean supportsRandomAccess();

    void seek(long offset) throws IOException;
}
