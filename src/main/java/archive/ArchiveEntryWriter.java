/*
 * Base for archive writers. writeEntry declares an entry with the input's length, copies exactly
 * that many bytes into the stream from openStream, and then closes the entry. Subclasses supply
 * those three steps, and finish does nothing unless it is overridden.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ArchiveEntryWriter {
    public final void writeEntry(String type, String name, ArchiveInput input) throws IOException {
        this.beginEntry(type, name, input.length());
        StreamUtils.copy(input, this.openStream(), input.length());
        this.close();
    }

    public void finish() throws IOException {
    }

    public abstract void beginEntry(String type, String name, long length) throws IOException;

    public abstract OutputStream openStream();

    public abstract void close() throws IOException;
}
