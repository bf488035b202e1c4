/*
 * Adapts a JarEntry and its data stream to ArchiveEntryInfo, forwarding name, size and directory
 * flag to the entry. It also offers a helper that shifts character codes in place.
 */
package archive;

import java.util.jar.JarEntry;

public class JarEntryRecord implements ArchiveEntryInfo {
    private JarEntry entry;
    private ArchiveInput stream;

    public JarEntryRecord(JarEntry entry, ArchiveInput stream) {
        super();
        this.entry = entry;
        this.stream = stream;
    }

    public final boolean isDirectory() {
        return this.entry.isDirectory();
    }

    public final String getName() {
        return this.entry.getName();
    }

    public final long getSize() {
        return this.entry.getSize();
    }

    public final ArchiveInput getStream() {
        return this.stream;
    }

    public JarEntryRecord() {
    }

    // Adds 13 to every char in place and returns the same array.
    public static char[] shiftChars(char[] chars) {
        // The addition wraps within the char range. For example, 'a' (97) becomes 'n' (110), and
        // 65535 wraps to 12.
        for (int i = 0; i < chars.length; i++) {
            chars[i] += 13;
        }
        return chars;
    }
}
