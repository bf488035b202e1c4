package archive;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the content stream to a file.
 */
public final class FileSink implements ReadableSource {
    private int count;
    private FileInputStream input;
    private File file;

    /**
     * Create a sink to write the content stream to the given output file.
     * Any previous contents are discarded.
     * @param outputFile The file to write to.
     */
    public FileSink(final File outputFile) {
        // Overwrite is always true, and the private constructor does not use it.
        this(outputFile, true);
    }

    /**
     * Create a sink to write the content stream to the given output file.
     * Any previous contents are discarded; the overwrite flag is not used.
     * @param outputFile The file to write to.
     * @param overwrite Not used.
     */
    @SneakyThrows
    private FileSink(final File outputFile, boolean overwrite) {
        // A directory is rejected. The parent must already exist and is never created; a bare name
        // with no parent is accepted.
        if (outputFile.isDirectory()) {
            throw new Exception("Expected output file, but given a directory: "+outputFile.getAbsolutePath());
        }
        File parent = outputFile.getParentFile();
        if (parent!=null){
            if (parent.exists()==false){
                throw new Exception("The parent directory not accessible for the file: "+outputFile.getAbsolutePath());
            }
        }
        this.file = outputFile;
        this.input = null;
        // count() returns this, so min 1 and max 1: exactly one attachment.
        this.count = 1;
    }

    public final boolean readInto(ArchiveInput input, String contentType) throws IOException {
        // FileOutputStream truncates an existing file. It is closed even if the copy fails; the
        // input is left open.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            StreamUtils.copyAll(input, fos);
        } finally {
            fos.close();
        }
        return true;
    }
    
    public final int total() {
        return 1;
    }

    public final int count() {
        return count;
    }

	public final void close() {
		return;
	}
}
