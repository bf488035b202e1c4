package archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes an input that cannot seek seekable, by spooling it to a temporary file in the given
 * directory (null: the default temporary directory).
 */
public final class BufferedSource extends FileAttachment {
    private File spool;

    public BufferedSource(File dir, ArchiveInput input) throws IOException {
        this(spool(dir, input));
        setMimeType(input.mimeType());
    }

    private BufferedSource(File spool) throws IOException {
        super(spool);
        this.spool = spool;
    }

    private static File spool(File dir, ArchiveInput input) throws IOException {
        File file = File.createTempFile("arc", ".spool", dir);
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try {
            StreamUtils.copyAll(input, out);
        } finally {
            out.close();
        }
        return file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        spool.delete();
    }
}
