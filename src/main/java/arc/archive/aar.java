/*
 * Command-line tool that lists, creates, extracts or verifies an archive file. main parses the
 * arguments into one action, a compression level, a verbose flag and up to two positional files.
 * It then calls list, verify or extract, or builds a new archive through addFile and addDirectory.
 * The reading actions wrap the archive in a FileAttachment, parse its header with ArchiveReader2
 * and close the attachment in a finally block. formatSize, sizeUnit and padColumn build the
 * aligned size columns, and any error that reaches main prints its message and the usage text and
 * exits with status 1.
 */
package arc.archive;

import archive.ArchiveEntryInfo;
import archive.ArchiveReader2;
import archive.ArchiveWriter2;
import archive.BuildInfo;
import archive.FileAttachment;
import archive.FileBuffer;
import archive.FileRecord;
import archive.TreeDumper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * The AAR command line tool.
 * 
 */
public class aar {

	public static void main(String[] args) {

		try {

			// The action codes are local constants so the switch below can use them as case
			// labels. action stays -1 until an action option is seen, and a later action option
			// replaces an earlier one.
			final int LIST = 1;/* Lists the files currently in the archive */
			final int WRITE = 2;/* Writes an archive file. */
			final int EXTRACT = 3;/* Extracts an archive file. */
			final int VERIFY = 4;/* Rereads the archive to check its integrity. */

			// Parse command line options
			int action = -1;
			boolean verbose = false;
			File archive = null;
			File src = null;
			// Compression level given to FileBuffer when -create has no -level value.
			int level = 6;
			boolean version = false;
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];

				if (arg.equalsIgnoreCase("-list"))
					action = LIST;
				else if (arg.equalsIgnoreCase("-create"))
					action = WRITE;
				else if (arg.equalsIgnoreCase("-level")) {

					// -level takes the next argument as its value. A value that is not an integer,
					// or that lies outside 0 to 9, aborts with the same message; for example,
					// "-level 12" parses but fails the range check.
					i++;
					if (i >= args.length)
						throw new Exception("Missing value for -level");

					String s = args[i];
					try {
						level = Integer.parseInt(s);
					} catch (Throwable t) {

						throw new Exception("Invalid level - expected an integer in the range [0,9]");
					}

					if (level < 0 || level > 9)
						throw new Exception("Invalid level - expected an integer in the range [0,9]");
				} else if (arg.equalsIgnoreCase("-extract"))
					action = EXTRACT;
				else if (arg.equalsIgnoreCase("-verify"))
					action = VERIFY;
				else if (arg.equalsIgnoreCase("-help")) {

					System.out.println("AAR");
					System.out.println();
					System.out.println("  AAR is an archive utility for Brightfield format archives"
							+ " (AAR). AAR format");
					System.out.println("  archives are capable of storing an up to 2^63 "
							+ "(almosst unlimited) files with");
					System.out.println("  a total size limited only by the host operating"
							+ " system. The maximum size for");
					System.out.println("  any file within the archive is 2^63 bytes " + "(8 exabytes).");
					System.out.println();
					printUsage();
					// Help exits with status 0 at once, so no later argument is examined.
					System.exit(0);
				} else if (arg.equalsIgnoreCase("-version")) {

					// The version is printed immediately and parsing continues, so "-version -list
					// x.aar" prints the build keys and then the listing.
					version = true;
					printVersion();
				} else if (arg.equalsIgnoreCase("-v"))
					verbose = true;
				else if (arg.startsWith("-"))
					throw new Exception("Unknown option: " + arg);
				else {

					// The first non-option argument names the archive. The second names the source
					// to add for -create, or the output directory for -extract. A third is
					// rejected.
					if (archive == null)
						archive = new File(args[i]);
					else if (src == null)
						src = new File(args[i]);
					else
						throw new Exception("Unexpected argument: " + args[i]);
				}
			}

			// Check parameters
			if (action == -1) {
				// With no action given, -version alone counts as success. Otherwise the missing
				// action is reported through the catch below.
				if (version) {

					// Only the version was requested, so exit without an error
					System.exit(0);
				} else {

					throw new Exception("Missing action argument: please specify "
							+ "the type of action to perform.");
				}
			}

			// Perform the action
			switch (action) {

			case LIST:

				// Check if the archive exists
				if (!archive.exists())
					throw new Exception("File not found: " + archive.getAbsolutePath());

				list(archive);

				break;

			// The archive is opened as a FileBuffer at the chosen level before the source is
			// checked. A single file is stored under its own name, while a directory is walked
			// with its absolute path as the base, so entry names are relative to it.
			case WRITE:

				// Open (create) the archive
				FileBuffer writer = new FileBuffer(archive, level);

				// Check if the source exists
				if (!src.exists())
					throw new Exception("File not found: " + src.getAbsolutePath());

				// Add the file(s)
				if (src.isFile()) {

					addFile(writer, null, src, verbose);
				} else {

					addDirectory(writer, src.getAbsolutePath(), src, verbose);
				}

				// Close the archive
				writer.finish();

				break;

			case EXTRACT:
				// Check if the archive exists
				if (!archive.exists())
					throw new Exception("File not found: " + archive.getAbsolutePath());

				extract(archive, src, verbose);

				break;

			case VERIFY:
				// Check if the archive exists
				if (!archive.exists())
					throw new Exception("File not found: " + archive.getAbsolutePath());
				verify(archive);
				break;
			}

		} catch (Throwable t) {

			System.out.println();
			System.out.println("Error: " + t.getMessage());
			printUsage();
			System.exit(1);
		}

		// Well done
		System.exit(0);
	}

	/**
	 * Appends name (or "" when null) and one space, then pads with spaces until the added part is
	 * at least minimumWidth long. For example, prefix "" with name "Size" and width 18 gives
	 * "Size" plus 14 spaces. A longer name gets only its single space and pushes the later columns
	 * right.
	 */
	private static String padColumn(String prefix, String name, int minimumWidth) {

		int n = prefix.length();
		if (name == null)
			name = "";
		prefix = prefix + name + ' ';
		while (prefix.length() < (n + minimumWidth)) {

			prefix = prefix + ' ';
		}

		return prefix;
	}

	/**
	 * Reads entry after entry with nextEntry(false) until it returns null. An error while reading
	 * a later entry prints an "AAR: Verify" message and exits with status 1. An error in the
	 * header or the first entry propagates to main's handler instead.
	 */
	private static void verify(File archive) throws IOException {

		FileAttachment a = new FileAttachment(archive);
		try {
			ArchiveReader2 reader = new ArchiveReader2(a);

			ArchiveEntryInfo entry = reader.nextEntry(false);
			while (entry != null) {
				try {
					// Read the entry
					entry = reader.nextEntry(false);
				} catch (Throwable t) {
					System.err.println("AAR: Verify: Error: " + t.getMessage());
					System.exit(1);
				}
			}
		} finally {
			a.close();
		}
	}

	/**
	 * Prints the header fields and the optional metadata tree, then one row per file and a final
	 * count with the total size. When hasRatOffset is true, rows come from the records of
	 * listEntries(null). Otherwise entries are read in sequence and directory entries are skipped.
	 */
	private static void list(File archive)
			throws arc.xml.XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {

		// Open the file
		FileAttachment a = new FileAttachment(archive);
		try {
			// Parse the header
			ArchiveReader2 reader = new ArchiveReader2(a);

			// Write the header
			System.out.println("AAR:");
			System.out.println("  Version:     " + reader.version);
			System.out.println("  Created:     " + reader.creationDate);
			if (reader.metadataXml != null) {
				System.out.println();
				System.out.println("Meta:");
				new TreeDumper(System.out).dump(reader.parseMetadata());
			}
			if (reader.compressionLevel == 0)
				System.out.println("  Compression: none");
			else {
				System.out.println("  Compression: level " + reader.compressionLevel);
				// The TOC line shows hasRatOffset, the same test that picks the listing path
				// below, and it is printed only when compression is on.
				System.out.println("  TOC:         " + reader.hasRatOffset());
			}

			// Data
			long fileCount = 0;
			long totalFileSize = 0;
			System.out.println();

			// Column headings
			String line = "";
			line = padColumn(line, "MIME Type", 32);
			line = padColumn(line, "Size", 18);
			line = line + "File";
			System.out.println(line);
			System.out.println();

			// Check if there is random access
			if (reader.hasRatOffset()) {

				// If listEntries returns null, no rows are printed and both totals stay zero.
				FileRecord[] records = reader.listEntries(null);
				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						FileRecord record = records[i];
						line = "";
						line = padColumn(line, record.name, 32);
						line = padColumn(line, formatSize(record.size), 8);
						line = padColumn(line, sizeUnit(record.size), 10);
						line = line + record.path;
						System.out.println(line);
						fileCount++;
						totalFileSize += record.size;
					}
				}
			} else {

				// Iterate over files
				ArchiveEntryInfo entry = reader.nextEntry(false);
				while (entry != null) {
					if (!entry.isDirectory()) {

						line = "";
						line = padColumn(line, entry.getStream().mimeType(), 32);
						line = padColumn(line, formatSize(entry.getSize()), 8);
						line = padColumn(line, sizeUnit(entry.getSize()), 10);
						line = line + entry.getName();
						System.out.println(line);
						fileCount++;
						totalFileSize += entry.getSize();
					}
					// Read the next entry
					entry = reader.nextEntry(false);
				}
			}
			System.out.println();
			System.out.println(fileCount + " file(s), " + formatSizeWithUnit(totalFileSize) + " ["
					+ totalFileSize + " byte(s)]");
		} finally {
			a.close();
		}
	}

	/**
	 * Divides by the largest power of 1024 not above value, so the number matches sizeUnit's unit,
	 * and shows at most two decimals without grouping. For example, 1536 becomes 1536/1024 = 1.5
	 * (KB), printed with the default locale's decimal mark. The long casts keep 1024^4 and 1024^5
	 * from overflowing int, while 1024^3 still fits in an int.
	 */
	private static String formatSize(long value) {
		// Convert value to an [0,1024] range
		double v;
		if (value < 1024)
			v = value;
		else if (value < (1024 * 1024))
			v = ((double) value) / 1024;
		else if (value < (1024 * 1024 * 1024))
			v = ((double) value) / (1024 * 1024);
		else if (value < ((long) 1024 * 1024 * 1024 * 1024))
			v = ((double) value) / (1024 * 1024 * 1024);
		else if (value < ((long) 1024 * 1024 * 1024 * 1024 * 1024))
			v = ((double) value) / ((long) 1024 * 1024 * 1024 * 1024);
		else
			v = ((double) value) / ((long) 1024 * 1024 * 1024 * 1024 * 1024);

		// Format
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		return format.format(v);
	}

	private static String formatSizeWithUnit(long value) {

		return formatSize(value) + " " + sizeUnit(value);
	}

	/**
	 * These thresholds must stay in step with formatSize so that each number is printed with the
	 * right unit.
	 */
	private static String sizeUnit(long value) {

		String s;
		if (value < 1024) {
			s = "byte(s)";
		} else if (value < (1024 * 1024)) {
			s = "KB";
		} else if (value < (1024 * 1024 * 1024)) {
			s = "MB";
		} else if (value < ((long) 1024 * 1024 * 1024 * 1024)) {
			s = "GB";
		} else if (value < ((long) 1024 * 1024 * 1024 * 1024 * 1024)) {
			s = "TB";
		} else {
			s = "PB";
		}

		return s;
	}

	/**
	 * Recurses depth first and passes the same base down, so every entry name stays relative to
	 * the top directory.
	 */
	private static void addDirectory(ArchiveWriter2 writer, String base, File dir, boolean verbose)
			throws IOException {

		// Write all entries
		File files[] = dir.listFiles();
		for (int i = 0; i < files.length; i++) {

			File file = files[i];
			if (file.isDirectory())
				addDirectory(writer, base, file, verbose);
			else
				addFile(writer, base, file, verbose);
		}
	}

	/**
	 * With no base, the entry is named by the file name alone. Otherwise the base and the
	 * separator after it are cut from the absolute path, so base /data and file /data/a/b.txt give
	 * a/b.txt. The attachment is closed even if writeEntry fails.
	 */
	private static void addFile(ArchiveWriter2 writer, String base, File file, boolean verbose)
			throws IOException {

		// Create the entry
		String path = file.getAbsolutePath();
		if (base == null)
			path = file.getName();
		else
			path = path.substring(base.length() + 1);
		FileAttachment a = new FileAttachment(file);
		try {
			writer.writeEntry(null, path, a);
		} finally {
			a.close();
		}

		// Verbose
		if (verbose)
			System.out.println(" + " + path);
	}

	/**
	 * Writes each non-directory entry below outdir, which is the working directory when none was
	 * given, creating parent directories as needed, and prints a summary when verbose. Each target
	 * is checked with isWithinDirectory before its folders or file are created, so an entry named
	 * ../x stops extraction with an error.
	 */
	@SneakyThrows
	private static void extract(File archive, File outdir, boolean verbose) {

		// Check the output directory
		if (outdir == null)
			outdir = new File(System.getProperty("user.dir"));

		// Open the archive
		long fileCount = 0;
		long totalFileSize = 0;
		FileAttachment a = new FileAttachment(archive);
		try {

			// Parse the header
			ArchiveReader2 reader = new ArchiveReader2(a);

			// Allocate a buffer
			int n = 1024 * 1024;
			byte[] buffer = new byte[n];

			// Write the header
			if (verbose) {
				System.out.println("AAR:");
				System.out.println("  Version: " + reader.version);
				System.out.println("  Created: " + reader.creationDate);
				if (reader.metadataXml != null) {
					System.out.println();
					System.out.println("Meta:");
					new TreeDumper(System.out).dump(reader.parseMetadata());
				}
				System.out.println();
				System.out.println("Extracting:");
			}

			// Iterate over files
			ArchiveEntryInfo entry = reader.nextEntry(false);
			while (entry != null) {
				if (!entry.isDirectory()) {

					// Open the stream
					String path = entry.getName();
					long size = entry.getSize();
					if (verbose) {

						String line = "  ";
						line = padColumn(line, formatSize(size), 8);
						line = padColumn(line, sizeUnit(size), 10);
						System.out.print(line + path + " ...");
					}

					// Get the destination file
					File file = new File(outdir, path);
					if (!isWithinDirectory(outdir, file))
						throw new Exception("Entry is outside of the output directory: " + path);
					file.getParentFile().mkdirs();
					OutputStream stream = new FileOutputStream(file);
					try {
						// Copy the file
						InputStream input = entry.getStream();
						// Copies exactly the entry's declared size. Each read asks for the smaller
						// of the buffer size and the bytes still due. A -1 before that count is
						// reached aborts, and a zero-byte read simply loops again. The output
						// stream is closed even on failure.
						long remain = size;
						while (remain > 0) {

							// Read some data
							int av = n;
							if (av > remain)
								av = (int) remain;
							int m = input.read(buffer, 0, av);
							if (m == -1)
								throw new Exception("Unexpected end of stream when extracting: " + path);

							// Write some data
							if (m > 0)
								stream.write(buffer, 0, m);
							remain = remain - m;
						}
					} finally {

						stream.close();
					}

					// Finished with the file
					fileCount++;
					totalFileSize += size;
					if (verbose)
						System.out.println();
				}
				// Read the next entry
				entry = reader.nextEntry(false);
			}
		} finally {
			a.close();
		}

		if (verbose) {
			System.out.println();
			System.out.println("Done: extracted " + fileCount + " file(s), " + formatSizeWithUnit(totalFileSize)
					+ " [" + totalFileSize + " byte(s)]");
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments. A trailing separator is added
	 * to the base so that /out does not accept a sibling such as /outside/x.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {

		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Prints each BuildInfo key padded to a 32-character column, followed by its value.
	 */
	private static void printVersion() {

		BuildInfo bi = BuildInfo.getInstance();
		Iterator i = bi.getKeys().iterator();
		while (i.hasNext()) {

			String line = "";
			String key = (String) i.next();
			String value = bi.getValue(key);
			line = padColumn(line, key, 32);
			line = line + value;
			System.out.println(line);
		}
	}

	private static void printUsage() {

		System.out.println("Usage:");
		System.out.println();
		System.out.println("  java -jar aar.jar <action> [options] < archive> <src/destination>");
		System.out.println();
		System.out.println("  <action> is one of:");
		System.out.println("    -create  - Create an archive from the given source file or directory.");
		System.out.println("    -extract - Extract files.");
		System.out.println("    -list    - List the contents of the archive.");
		System.out.println("    -verify  - Checks the integrity of the archive.");
		System.out.println();
		System.out.println("  Options:");
		System.out.println("    -help     Display information about the tool and this usage information "
				+ "and exit.");
		System.out.println("    -v        Verbose.");
		System.out.println("    -level    Compression level (if action is '-create'). Value in the range [0,9].");
		System.out.println("    -version  Display the version of this tool.");
	}
}
