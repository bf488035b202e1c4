/*
 * Adapts a ZipEntry and its data stream to ArchiveEntryInfo. It also holds a command-line snapshot
 * tool. main hands its arguments to runSnapshot. runSnapshot parses the options and opens the
 * output file. It builds one ArchiveOptions from the -d directories and -e extensions, and then
 * lets FileTreeArchiver write the snapshot to the file. It finishes by printing the file count,
 * gigabytes and elapsed time. Bad arguments and failures print an error and exit with status 1,
 * while -help prints usage and exits with 0.
 */
package archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class ZipEntryRecord implements ArchiveEntryInfo {
    private ZipEntry entry;
    private ArchiveInput stream;

    public ZipEntryRecord(ZipEntry entry, ArchiveInput stream) {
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

    /**
     * ZipEntry reports -1 here when the size is not known.
     */
    public final long getSize() {
        return this.entry.getSize();
    }

    public final ArchiveInput getStream() {
        return this.stream;
    }

    public ZipEntryRecord() {
    }

    public static void main(String[] args) {
        runSnapshot(args);
    }

    public static void runSnapshot(String[] args) {
        // A null or empty argument array is an error, so usage goes to stderr and the process
        // exits with 1.
        if (args == null || args.length == 0) {
            System.err.println("Error: snapshot: missing arguments");
            ZipEntryRecord.printUsage(System.err);
            System.exit(1);
        }

        Vector directories = null;
        Vector extensions = null;
        String outputName = null;
        String since = null;
        // Without -cslen, the checksum limit given to the archiver stays at Long.MAX_VALUE.
        long checksumLength = Long.MAX_VALUE;
        int i = 0;
        // Options match case-insensitively. An option that takes a value moves i onto that value,
        // and the shared ++i at the loop's end moves past it. Example: for "-d", "/a", "out", i=0
        // matches -d and reads "/a" at 1, then "out" at 2 becomes the output name.
        while (i < args.length) {
            if (args[i].equalsIgnoreCase("-help")) {
                ZipEntryRecord.printUsage(System.out);
                System.exit(0);
            }
            else if (args[i].equalsIgnoreCase("-e")) {
                ++i;
                // The value is missing when the option is the last argument.
                if (i >= args.length) {
                    System.err
                            .println("Error: snapshot: missing value for extension argument \'-e\'");
                    ZipEntryRecord.printUsage(System.err);
                    System.exit(1);
                }

                // -e may repeat; each value is kept in order.
                if (extensions == null) {
                    extensions = new Vector();
                }

                extensions.add(args[i]);
            }
            else if (args[i].equalsIgnoreCase("-since")) {
                ++i;
                if (i >= args.length) {
                    System.err
                            .println("Error: snapshot: missing value for since argument \'-since\'");
                    ZipEntryRecord.printUsage(System.err);
                    System.exit(1);
                }

                // A second -since is rejected rather than overriding the first.
                if (since != null) {
                    System.err
                            .println("Error: snapshot: only one \'-since\' option supported.");
                    ZipEntryRecord.printUsage(System.err);
                    System.exit(1);
                }

                since = args[i];
            }
            else if (args[i].equalsIgnoreCase("-d")) {
                ++i;
                if (i >= args.length) {
                    System.err
                            .println("Error: snapshot: missing value for directory argument \'-d\'");
                    ZipEntryRecord.printUsage(System.err);
                    System.exit(1);
                }

                // -d may repeat; each directory is kept in order.
                if (directories == null) {
                    directories = new Vector();
                }

                directories.add(args[i]);
            }
            else if (args[i].equalsIgnoreCase("-cslen")) {
                ++i;
                if (i >= args.length) {
                    System.err
                            .println("Error: snapshot: missing value for check sum argument \'-csum\'");
                    ZipEntryRecord.printUsage(System.err);
                    System.exit(1);
                }

                // The next argument is taken as the value even if it starts with "-", so a
                // negative number parses. Parse failures exit with 1 without printing usage.
                try {
                    checksumLength = Long.parseLong(args[i]);
                }
                catch (Throwable e) {
                    System.err
                            .println("Error: snapshot: cannot convert csum length argument \'-cslen\' to long integer: " +
                                    e.getMessage());
                    System.exit(1);
                }
            }
            else if (args[i].startsWith("-")) {
                System.err.println("Error: snapshot: invalid option: " +
                        args[i]);
                ZipEntryRecord.printUsage(System.err);
                System.exit(1);
            }
            else if (outputName == null) {
                outputName = args[i];
            }
            else {
                System.err.println("Error: snapshot: invalid argument " +
                        args[i]);
                ZipEntryRecord.printUsage(System.err);
                System.exit(1);
            }

            ++i;
        }

        if (outputName == null) {
            System.err.println("Error: snapshot: missing output file name.");
            ZipEntryRecord.printUsage(System.err);
            System.exit(1);
        }

        File outputFile = new File(outputName);
        FileOutputStream output = null;
        try {
            // FileOutputStream creates or truncates the file before any scanning starts. Failure
            // to open it exits with 1.
            output = new FileOutputStream(outputFile);
        } catch (Throwable e) {
            System.err.println("Error: snapshot: cannot open output file (" +
                    outputFile.getAbsolutePath() +
                    "): " + e.getMessage());
            System.exit(1);
        }

        // System.exit does not return, so this finally block closes the output only when archiving
        // finishes normally. Errors from close are ignored.
        try {
            ArchiveOptions options;
            try {
                options = new ArchiveOptions();
                // roots and extensions are created only when at least one value was given, and
                // otherwise stay null.
                if (directories != null) {
                    int index;
                    for (index = 0; index < directories.size(); ++index) {
                        File directory = new File(directories.get(index).toString());
                        if (options.roots == null) {
                            options.roots = new Vector();
                        }

                        options.roots.add(directory);
                    }
                }

                if (extensions != null) {
                    int index;
                    for (index = 0; index < extensions.size(); ++index) {
                        String extension = extensions.get(index).toString();
                        if (options.extensions == null) {
                            options.extensions = new Vector();
                        }

                        options.extensions.add(extension);
                    }
                }

                // The archiver receives a list that holds this single options object.
                Vector optionList = new Vector(1);
                optionList.add(options);
                // Stays 0 when -since is absent. Otherwise it is the parsed date in milliseconds,
                // and a parse failure exits with 1.
                long sinceMillis = 0;
                if (since != null) {
                    try {
                        sinceMillis = DateType.parseDefaultZone(since).getTime();
                    }
                    catch (Throwable e) {
                        System.err.println("Error: snapshot: cannot parse since date for option \'-since\': " +
                                e.getMessage());
                        System.exit(1);
                    }
                }

                // The native library is loaded before the archiver is created.
                NativeLoader.loadNativeLibrary();
                FileTreeArchiver archiver = new FileTreeArchiver();
                archiver.printWarnings = true;
                archiver.checksumLimit = checksumLength;
                // The counter holds the start time in milliseconds. The elapsed time is the
                // current time minus that start, split by DurationParts.
                Counter timer = new Counter();
                timer.count = System.currentTimeMillis();
                long fileCount = archiver.archive(output, sinceMillis, optionList);
                DurationParts elapsed = DurationParts.fromMillis(System
                        .currentTimeMillis() - timer.count);
                // 1.073741824E09 is 2^30, so 2147483648 bytes prints as 2.0.
                double gigabytes = archiver.totalBytes / 1.073741824E09;
                System.out.println("Scanned " +
                        fileCount +
                        " file(s) - " +
                        gigabytes +
                        " GB - time of " + elapsed);
            }
            catch (Throwable e) {
                // Any failure during setup or archiving prints its class, message and stack trace,
                // then exits with 1.
                System.err.println("Error: snapshot: processing error: " +
                        e.getClass() + ": " + e.getMessage());
                e.printStackTrace();
                System.exit(1);
                return;
            }
        }
        finally {
            try {
                output.close();
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Writes the help text to the given stream: stdout for -help and stderr after an error.
     */
    public static void printUsage(PrintStream out) {
        out.println("Snapshot");
        out.println();
        out.println("  Synopsis:");
        out.println();
        out.println("    Snapshots the state of one or more directories. The snapshot");
        out.println("    files can then be loaded into Mediaflux for analysis.");
        out.println();
        out.println("  Usage:");
        out.println();
        out.println("    snapshot -help");
        out.println();
        out.println("    snapshot [-d <directory>] [-e <extension>] [-cslen <length>] [-since <date>] <output file>");
        out.println();
        out.println("  Options:");
        out.println();
        out.println("    -help   Display this help and exit.");
        out.println();
        out.println("    -d      Directory to scan. If none specified will scan all");
        out.println("            accessible storage. Many \'-d\' options may be specified.");
        out.println();
        out.println("    -e      File extension to include. If none specified, then will");
        out.println("            snapshot all files. Many \'-e\' options may be specified.");
        out.println();
        out.println("    -cslen  The length of data used to calculate a check sum. Defaults");
        out.println("            to the length of the file. Set to zero to disable check sum");
        out.println("            computation.");
        out.println();
        out.println("    -since  Snapshot files modified since the given date. If not");
        out.println("            specified, all files are scanned and recorded.");
        out.println();
    }
}
