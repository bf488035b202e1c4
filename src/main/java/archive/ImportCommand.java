/*
 * Runs a file import from the shell. parseArgs turns the options, one file or directory, and any
 * trailing metadata into a configured ServiceRequestQueue; execute then hands that queue to the
 * ProbeRunner and reports the count it returns. Inside parseArgs the work runs in order: choose a
 * Profile (match-all, archive, or loaded from a local file), build a FileSystemCompiler over the
 * target, then fill an AssetParams template with namespace, name, concurrency limits, metadata and
 * error policy. Bad or conflicting options are thrown as checked Exceptions through @SneakyThrows,
 * so the importer only sees a queue once every check has passed.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;
import arc.shell.Shell;
import arc.xml.XmlDoc;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public final class ImportCommand implements Command
{
    /**
     * Shared runner that executes each queue built by parseArgs and yields the count that execute
     * prints.
     */
    private final ProbeRunner importer;

    public ImportCommand(ProbeRunner importer) {
        this.importer = importer;
    }

    public final void printUsage(PrintStream out) {
        out.println("import: ");
        out.println("\tsynopsis:");
        out.println("\t\tImports one or more files using a specified profile.");
        out.println();
        out.println("\tusage:");
        out.println("\t\timport [<args>] < file> [<create-args>]");
        out.println();
        out.println("\targuments:");
        out.println("\t\t-archive <level>\n\t\t\t[optional] If specified, the given file/directory will be packaged as an AAR archive at the given compression level. \n\t\t\t-archive cannot be specified if using a profile. Level in the range [0..9].");
        out.println("\t\t-lp <local profile>\n\t\t\t[optional] A local profile (file) containing a specification for importation.");
        out.println("\t\t-ncdp <nb>\n\t\t\t[optional] The number of concurrent network data packets. A number in the range [1,100].\n\t\t\tDefaults to 2. Concurrent packets can significantly increase network I/O performance.");
        out.println("\t\t-ncsr <nb>\n\t\t\t[optional] The number of concurrent server requests. A number in the range [1,10].\n\t\t\tDefaults to 2. Concurrent requests can increase performance as data is uploaded parallel to request processing.");
        out.println("\t\t-onerror [abort|continue]\n\t\t\t[optional] If there is an importation error, what should happen? Defaults to 'abort'.");
        out.println("\t\t-onlocalerror [abort|continue]\n\t\t\t[optional] If there is an error accessing or opening a local file (e.g. permissions, etc), what should happen? Defaults to 'abort'.");
        out.println("\t\t-name <name>\n\t\t\t[optional] If importing as an archive, then the default name is the name of the file/directory.\n\t\t\tThe name of the asset may be explicity set using the -name argument.");
        out.println("\t\t-namespace <namespace>\n\t\t\t[optional] The asset namespace to import into. Defaults to the root.");
        out.println("\t\t-mode [test|live]\n\t\t\t[optional] Is this a test or a live import? Test import can be used to check whether a profile is correct. Defaults to 'live'.");
        out.println("\t\t-qtime <secs>\n\t\t\t[optional] Specifies the minimum time (in seconds) a file (or directory) must be quiescent before it will be imported. Defaults to 0.");
        out.println("\t\t-verbose [true|false]\n\t\t\t[optional] If set to true, will display those files being consumed. Defaults to false.");
        out.println("\t\t< file>\n\t\t\tFile or directory to import.");
        out.println("\t\t<meta>\n\t\t\t[optional] Common metadata for all of the created assets.");
    }

    /**
     * Options must come before the file argument; every word after the file is read as metadata,
     * never as an option.
     */
    @SneakyThrows
    private static ServiceRequestQueue parseArgs(String[] args, PrintStream out) {
        // These defaults apply when an option is absent: 2 data packets, 2 server requests, abort
        // on both kinds of error, live mode, quiet output, and archiveLevel -1, which means no
        // archive packaging.
        File localProfile = null;
        File file = null;
        String namespace = null;
        int ncdp = 2;
        int ncsr = 2;
        boolean abortOnError = true;
        boolean abortOnLocalError = true;
        boolean test = false;
        boolean verbose = false;
        int archiveLevel = -1;
        String name = null;
        long pollInterval = 0; // Miliseconds - default is to process without quiesce

        // Parse arguments
        int argi = 0;
        // With null args the loop is skipped and file stays null, so the mandatory-file check
        // below throws before Shell.parseArgs is ever given null.
        if (args != null) {
            for (argi = 0; argi < args.length; ++argi) {
                final String arg = args[argi];
                // The first word without a leading dash ends option parsing and is taken as the
                // file or directory.
                if (arg.charAt(0) != '-') {
                    // Must be the filename
                    file = new File(arg);
                    // argi is advanced past the file before the break so it indexes the first
                    // metadata word. For example, with {"-ncdp", "4", "/data", "a"} the loop stops
                    // at argi 2, which then becomes 3, so metadata parsing starts at "a".
                    ++argi;
                    break;
                } else {
                    if (arg.equalsIgnoreCase("-archive")) {
                        // Each option that takes a value advances argi onto that value; the loop's
                        // own ++argi then moves to the next option.
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-archive' requires the compression level.");
                        }
                        // A non-integer level and an out-of-range level produce the same message,
                        // so the user sees the accepted range either way.
                        try {
                            archiveLevel = Integer.parseInt(args[argi]);
                        } catch (Throwable e) {
                            throw new Exception("Argument -archive has invalid level. Expected integer in the range [0..9], found: " + args[argi]);
                        }
                        if (archiveLevel < 0 || archiveLevel > 9) {
                            throw new Exception("Argument -archive has invalid level. Expected integer in the range [0..9], found: " + args[argi]);
                        }
                    } else if (arg.equalsIgnoreCase("-lp")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-lp' requires the local profile file to " + "be specified");
                        }
                        localProfile = new File(args[argi]);
                    } else if (arg.equalsIgnoreCase("-namespace")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-namespace' requires the namespace to be specified");
                        }
                        namespace = args[argi];
                    } else if (arg.equalsIgnoreCase("-name")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-name' requires the name to be specified");
                        }
                        name = args[argi];
                    } else if (arg.equalsIgnoreCase("-mode")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-mode' requires the mode to be specified");
                        }
                        final String mode = args[argi];
                        // The -mode and -verbose values are compared case-sensitively, whereas the
                        // option names and the -onerror and -onlocalerror values ignore case.
                        if (mode.equals("test")) {
                            test = true;
                        } else if (mode.equals("live")) {
                            test = false;
                        } else {
                            throw new Exception("Argument '-mode' must specify test or live, found: " + mode);
                        }
                    } else if (arg.equalsIgnoreCase("-verbose")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-verbose' requires true or false to be specified");
                        }
                        final String value = args[argi];
                        if (value.equals("true")) {
                            verbose = true;
                        } else if (value.equals("false")) {
                            verbose = false;
                        } else {
                            throw new Exception("Argument '-verbose' must specify true or false, found: " + value);
                        }
                    } else if (arg.equalsIgnoreCase("-ncdp")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-ncdp' requires the number to be specified");
                        }
                        final String value = args[argi];
                        try {
                            ncdp = Integer.parseInt(value);
                        } catch (Throwable e) {
                            throw new Exception("Argument for '-ncdp' must be an integer. Found: " + value);
                        }
                        // The value must lie within 1 to 100, so both 0 and 101 are rejected.
                        if (ncdp <= 0 || ncdp > 100) {
                            throw new Exception("Argument for '-ncdp' must be an integer in the range [1,100]. Found: " + value);
                        }
                    } else if (arg.equalsIgnoreCase("-ncsr")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-ncsr' requires the number to be specified");
                        }
                        final String value = args[argi];
                        try {
                            ncsr = Integer.parseInt(value);
                        } catch (Throwable e) {
                            throw new Exception("Argument for '-ncsr' must be an integer. Found: " + value);
                        }
                        // The server request limit is narrower than the packet limit: only 1 to 10
                        // is accepted.
                        if (ncsr <= 0 || ncsr > 10) {
                            throw new Exception("Argument for '-ncsr' must be an integer in the range [1,10]. Found: " + value);
                        }
                    } else if (arg.equalsIgnoreCase("-onerror")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-onerror' requires the action to be specified.");
                        }
                        final String onError = args[argi];
                        if (onError.equalsIgnoreCase("abort")) {
                            abortOnError = true;
                        } else if (onError.equalsIgnoreCase("continue")) {
                            abortOnError = false;
                        } else {
                            throw new Exception("Argument for '-onerror' must be one of [abort,continue]. Found: " + onError);
                        }
                    } else if (arg.equalsIgnoreCase("-onlocalerror")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-onlocalerror' requires the action to be specified.");
                        }
                        final String onError = args[argi];
                        if (onError.equalsIgnoreCase("abort")) {
                            abortOnLocalError = true;
                        } else if (onError.equalsIgnoreCase("continue")) {
                            abortOnLocalError = false;
                        } else {
                            throw new Exception("Argument for '-onlocalerror' must be one of [abort,continue]. Found: " + onError);
                        }
                    } else if (arg.equalsIgnoreCase("-qtime")) {
                        argi++;
                        if (argi >= args.length) {
                            throw new Exception("Argument '-qtime' requires the time in seconds");
                        }
                        long interval;
                        try {
                            // Integer.parseInt caps the accepted input at the int range before the
                            // value is widened to long.
                            interval = Integer.parseInt(args[argi]);
                        } catch (Throwable e) {
                            throw new Exception("Argument -qtime has invalid value. Expected integer in the range [0..], found: " + args[argi]);
                        }

                        if (interval < 0) {
                            throw new Exception("Argument -qtime has invalid value. Expected integer in the range [0..], found: " + args[argi]);
                        }
                        // Seconds are turned into milliseconds with a long multiply, so -qtime 30
                        // gives 30000. Even the largest int cannot overflow this product.
                        pollInterval = interval * 1000L;
                    } else {
                        throw new Exception("Invalid argument '" + arg + "'");
                    }
                }
            }
        }
        // Combination checks run only after every option has been read, so the order of options on
        // the command line does not matter.
        if (file == null) {
            throw new Exception("Missing mandatory file or directory argument");
        }
        // A local profile excludes both -archive and -name, because the profile file alone decides
        // how files are packaged.
        if (localProfile != null) {
            if (archiveLevel != -1) {
                throw new Exception("-archive can not be used when specifying a profile");
            }

            if (name != null) {
                throw new Exception("-name can not be used when specifying a profile.");
            }

            // Get the profileRule
            if (!localProfile.exists()) {
                throw new Exception("Local profile not found: " + localProfile);
            }
        }

        // Verify the name argument
        if (name != null && archiveLevel == -1) {
            // -name is valid only together with -archive: "-archive 5 -name x dir" passes, while
            // "-name x dir" fails here.
            throw new Exception("-name can only be used when using -archive");
        }
        // The target's existence is checked after all option checks, so an option error is
        // reported first even when the path is also wrong.
        if (!file.exists()) {
            throw new Exception("File or directory not found: " + file);
        }

        // Process the optional metadata argument
        XmlElement meta = null;
        // Metadata is read from argi onward; a null result means there is no metadata and meta
        // stays null.
        final Vector metaargs = Shell.parseArgs(args, argi);
        if (metaargs != null) {
            // Convert the metadata arguments to an XML document
            final StringXmlWriter sw = new StringXmlWriter((byte) 0);
            // The metadata words are written out as XML text and then parsed back into an XmlDoc,
            // which gives the element tree that AssetParams holds.
            MetaArguments.applyOptions( sw, metaargs);
            
            final XmlDoc doc = new XmlDoc();
            doc.parse(sw.getText());
            meta = doc.root();
            // The metadata must form a single root element named meta; any other root name is
            // rejected.
            if (!meta.name.equals("meta")) {
                throw new Exception("Expected 'meta' element. Found: " + meta.name);
            }
        }

        // Package the file as an archive?
        Profile profileRule;
        // Without a local profile, a match-all rule is built from the flags; with one, the rule
        // comes entirely from the loaded file.
        if (localProfile == null) {
            // Do we package the file as an archive?
            ProfileConstruct rule = new MatchAll(null);
            // The rule is marked as a file rule in both built-in profiles; the two differ only in
            // whether archiveLevel is set.
            rule.fileRule = true;
            if (archiveLevel == -1) {
                // No. So, create an ALL rule that imports everything.
                profileRule = new Profile("all", null, rule);
            } else {
                // OK, the rule packages what it takes as an AAR archive at that level
                rule.archiveLevel = archiveLevel;
                profileRule = new Profile("archive", null, rule );
            }
        } else {
            profileRule = Profile.load(localProfile );
        }

        // Create the file system compiler
        final FileSystemCompiler compiler = new FileSystemCompiler(file, profileRule);
        // With the default of 0, files are processed without waiting for them to go quiet.
        compiler.setPollInterval(pollInterval);

        // Create the AssetParams template from our args
        final AssetParams params = new AssetParams();
        params.namespace = namespace;
        params.name = name;
        // -ncdp sets maxChunks and -ncsr sets maxRequests.
        params.maxChunks = ncdp;
        params.maxRequests = ncsr;
        params.meta = meta;
        params.abortOnError = abortOnError;
        params.abortOnLocalError = abortOnLocalError;

        // Start streaming
        final ServiceRequestQueue stream = new ServiceRequestQueue(compiler, params);
        // In test mode the stream is marked cancelled before it ever reaches runProbe.
        stream.setCancelled(test);
        
        // Logging is set here, before execute hands the stream to runProbe. Verbose output goes to
        // execute's out.
        stream.setLogging(verbose, out);

        // The queue is returned configured but not yet run; execute starts it.
        return stream;
    }

    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out)
        throws FileSystemCompiler.ExTerminated, ServerClient.ExNotConnected, IOException
    {
        // Start the stream processor
        final ServiceRequestQueue stream = parseArgs(args, out);
        
        // The count is whatever runProbe returns, printed through string concatenation.
        final Object count = this.importer.runProbe(stream);
        // isCancelled reflects -mode test and only chooses the wording. The count is printed exactly
        // as runProbe returned it.
        if (stream.isCancelled()) {
            out.println("test: will import " + count + " file(s)");
        } else {
            out.println("live: imported " + count + " file(s)");
        }

        return null;
    }
}
