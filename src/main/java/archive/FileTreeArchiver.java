package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Writes a snapshot of directory trees: one UTF-8 line per file, with the path, the size, the
 * modification time (milliseconds since 1970) and the CRC32 (hexadecimal) of the first
 * checksumLimit bytes, separated by tabs. The checksum is left empty when checksumLimit is 0.
 */
public final class FileTreeArchiver {
    public boolean printWarnings;
    public long checksumLimit = Long.MAX_VALUE;
    public long totalBytes;

    /**
     * Scans the files of each option set that were modified at or after sinceMillis and returns
     * how many were written.
     */
    public long archive(OutputStream output, long sinceMillis, Vector optionList) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
        long count = 0;
        for (int i = 0; i < optionList.size(); i++) {
            ArchiveOptions options = (ArchiveOptions) optionList.get(i);
            Vector roots = options.roots != null ? options.roots : new Vector(Arrays.asList(File.listRoots()));
            for (int j = 0; j < roots.size(); j++)
                count += scan(out, (File) roots.get(j), sinceMillis, options.extensions);
        }
        out.flush();
        return count;
    }

    private long scan(PrintWriter out, File file, long sinceMillis, Vector extensions) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                warn("cannot read directory " + file.getAbsolutePath());
                return 0;
            }
            Arrays.sort(files);
            long count = 0;
            for (int i = 0; i < files.length; i++)
                count += scan(out, files[i], sinceMillis, extensions);
            return count;
        }
        if (!file.isFile() || file.lastModified() < sinceMillis || !included(file.getName(), extensions))
            return 0;
        String checksum = "";
        if (checksumLimit > 0) {
            try {
                checksum = Long.toHexString(checksum(file));
            } catch (IOException e) {
                warn("cannot read file " + file.getAbsolutePath() + ": " + e.getMessage());
            }
        }
        out.println(file.getAbsolutePath() + '\t' + file.length() + '\t' + file.lastModified() + '\t' + checksum);
        totalBytes += file.length();
        return 1;
    }

    /**
     * Extensions match without case, with or without a leading dot.
     */
    private static boolean included(String name, Vector extensions) {
        if (extensions == null)
            return true;
        for (int i = 0; i < extensions.size(); i++) {
            String ext = extensions.get(i).toString();
            if (!ext.startsWith("."))
                ext = "." + ext;
            if (name.toLowerCase().endsWith(ext.toLowerCase()))
                return true;
        }
        return false;
    }

    private long checksum(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        InputStream in = new FileInputStream(file);
        try {
            long remain = checksumLimit;
            int n;
            while (remain > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, remain))) != -1) {
                crc.update(buffer, 0, n);
                remain -= n;
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    private void warn(String message) {
        if (printWarnings)
            System.err.println("Warning: snapshot: " + message);
    }
}
