package archive;

import arc.archive.ArchiveRegistry;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the entire content into a directory on the file system.
 */
public final class DirectorySink implements ReadableSource {
    private File outputDir;
    private boolean overwrite, readOnly;

    /**
     * Read all content entries to the given directory. The 'overwrite' argument controls
     * whether existing files are overwritten with the contents. If false, existing files are kept.
     * @param outputDir The directory to write to.
     * @param overwrite True if any file should be overwritten.
     * @param readOnly True if resulting files should be read only.
     */
    @SneakyThrows
    public DirectorySink(final File outputDir, boolean overwrite, boolean readOnly){
        // The directory must already exist; it is never created here.
        if (outputDir.isDirectory()==false){
            throw new Exception("Expected output directory, not given a directory: "+outputDir.getAbsolutePath());
        }
        this.outputDir = outputDir;
        this.overwrite = overwrite;
        this.readOnly = readOnly;
    }

    /**
     * Extracts each archive entry into the output directory.
     * @param input A binary object content stream.
     * @param contentType The stream's mime type.
     */
    public final boolean readInto(ArchiveInput input, String contentType) throws IOException{
    	// The archive format is chosen by ArchiveRegistry from the content type.
    	Archive archive = ArchiveRegistry.open(input, new MimeTypeValue(contentType));
        long filesExtracted = 0;
        ArchiveEntryInfo entry = archive.nextEntry(false);
        while(entry != null){
        	 // Directory entries are skipped. Directories are created from each file's parent path
        	 // instead.
        	 if (entry.isDirectory() == false){
                 String filePath = entry.getName();
                 File file = new File(outputDir, filePath);
                 // Canonical paths are compared, so an entry that resolves outside the directory
                 // through ".." stops extraction with an IOException. Files already written stay
                 // on disk.
                 if (!isWithinOutputDir(file)) {
                     throw new IOException("Archive entry is outside the output directory: " + filePath);
                 }
                 File parentDir = file.getParentFile();
                 if (parentDir != null) {
                     parentDir.mkdirs();
                 }
                 boolean allowedOutput = true;
                 // With overwrite the old file is deleted. Without it the entry is still read
                 // through to a null output stream so the archive can move on to the next entry.
                 if (file.exists()){
                     if (overwrite){
                         file.delete();
                     } else {
                         allowedOutput = false;
                     }
                 }
                 ArchiveInput dataStream = entry.getStream();
                 if (allowedOutput){
                     StreamUtils.copyToFile(dataStream, file);
                     filesExtracted++;
                 } else {
                     // Make sure the read completes by reading the data through.
                     StreamUtils.copyAll(dataStream, OutputStream.nullOutputStream());
                 }
                 // Set the file readonly. Do this, even if not overwriting
                 // since setting it twice (in the case it's not overwriting)
                 // won't break anything.
                 if (readOnly){
                     // Also applied to existing files that were kept.
                     file.setReadOnly();
                 }
             }
            entry = archive.nextEntry(false);
        }
        return true;
    }

    private boolean isWithinOutputDir(File file) throws IOException {
        String base = outputDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops "/out" from matching "/output/x". The directory itself also
        // fails the check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    public final void close(){
    }

    public final int total() {
        return 1;
    }

    /**
     * Together with total(), exactly one attachment is accepted.
     */
    public final int count() {
        return 1;
    }
}
