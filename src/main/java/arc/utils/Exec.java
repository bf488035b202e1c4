/*
 * Launches external commands: exec resolves the program, builds the child environment, starts the
 * process and returns its exit code after printing its output. Resolution uses directory lists and
 * exe=path translations parsed from semicolon-separated strings by the static helpers, and follows
 * '#!' lines, recursing until the program is not a script. waitAndDrain closes the child's input
 * and copies its output and error streams through one LinePrinter on two WorkerThreads.
 */
package arc.utils;

import archive.FailureTranslator;
import archive.LinePrinter;
import archive.StreamPump;
import archive.ThreadPool;
import archive.Tuple;
import archive.WorkerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Methods to launch commands on the filesystem.
 */
public final class Exec {

    /**
     * Splits a semicolon-separated list into its non-empty elements.
     * Returns null if there are no elements.
     */
    public static String[] splitPaths(String pathString) {
        // StringTokenizer never yields empty tokens here, so 'a;;b' gives {a, b}; input made only
        // of ';' gives null, not an empty array.
        Vector path = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(pathString, ";");
        while(tokenizer.hasMoreTokens()) {
            String component = tokenizer.nextToken();
            if(component.length() > 0) {
                path.add(component);
            }
        }
        if(path.size() == 0) {
            return null;
        }
        else {
            String[] ret = new String[path.size()];
            for(int i=0; i < path.size(); i++) {
                ret[i] = (String) path.get(i);
            }
            return ret;
        }
    }

    /**
     * Joins the given elements into a single semicolon-separated string.
     */
    public static String joinPaths(String[] path) {
        // Starting from null avoids a leading ';': {a, b} gives 'a;b', and an empty array gives
        // null.
        String ret = null;
        for (int i=0; i < path.length; i++) {
            if (ret == null) {
                ret = path[i];
            }
            else {
                ret += ";" + path[i];
            }
        }
        return ret;
    }

    /**
     * Parses executable translations. A translation is of the form <i>exe</i>=<i>path</i>,
     * where <i>path</i> should be run instead of <i>exe</i>.
     * Multiple translations are represented with a semicolon separator.
     * @return An array of translations, which may be null.
     */
    public static Tuple[] parseTranslations(String line) {
        Vector pair = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(line, ";");
        while(tokenizer.hasMoreTokens()) {
            String component = tokenizer.nextToken();
            if(component.length() > 0) {
                pair.add(component);
            }
        }
        if(pair.size() == 0) {
            return null;
        }
        else {
            Tuple[] ret = new Tuple[pair.size()];
            for(int i=0; i < pair.size(); i++) {
                String s = (String) pair.get(i);
                int index;
                // Split at the first '=', so 'tool=/bin/x=y' maps tool to '/bin/x=y'; an element
                // with no '=' aborts the whole parse with an Exception, thrown unchecked, quoting
                // the full line.
                if((index = s.indexOf('=')) == -1) {
                    throw sneakyThrow(new Exception("Invalid translation '" + line +
                                        "': expected specification of the form " +
                                        "'exe=path;exe=path'"));
                }
                Tuple tuple = new Tuple();
                tuple.key = s.substring(0, index);
                tuple.value = s.substring(index + 1);
                ret[i] = tuple;
            }
            return ret;
        }
    }

    /**
     * Same as {@link #splitPaths(String)}.
     */
    public static String[] splitPathList(String pathString) {
        return splitPaths(pathString);
    }


    public static int exec(PrintStream printer,
                            String[] dirs,
                            Tuple[] translations,
                            String[] commandLine,
                            String[] envp,
                            File workingDir) throws ExNoSearchPath,
                                                    ExNotFound,
                                                    IOException {

        commandLine = resolveExecutable(dirs, translations, commandLine);

        // The child keeps the caller's environment; envp entries are added to it and override it.
        Vector inherited = new Vector();
        // Runtime.exec with a non-null envp gives the child only those variables, so the current
        // environment is copied in first as KEY=VALUE strings.
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            inherited.add(e.getKey() + "=" + e.getValue());
        }
        envp = FailureTranslator.concatArrays((String[]) inherited.toArray(new String[0]), envp);

        // Pass the running JVM's home on to the child process.
        String[] javaHome = new String[1];
        // Appended after all other entries, from this JVM's java.home property.
        javaHome[0] = "JAVA_HOME=" + System.getProperty("java.home");
        envp = FailureTranslator.concatArrays(envp, javaHome);

        return waitAndDrain(Runtime.getRuntime().exec(commandLine, envp, workingDir), printer);
    }

    private static String[] resolveExecutable(String[] dirs,
                                              Tuple[] translations,
                                              String[] commandLine) throws ExNoSearchPath,
                                                                     ExNotFound,
                                                                     IOException {

        File f;
        // A command naming an existing file is used as is, without translation or search;
        // otherwise a search list is required and the translated name is tried in each directory
        // in order, first hit winning.
        if ((f = new File(commandLine[0])).exists() == false) {
            f = null;
            if (dirs == null) {
                throw new ExNoSearchPath();
            }
            String executable = translate(translations, commandLine[0]);
            for (int i = 0; i < dirs.length; i++) {
                if ((f = findFile(dirs[i], executable)) != null) {
                    break;
                }
            }
        }

        if (f == null) {
            throw new ExNotFound(dirs, commandLine[0]);
        }

        // Overwrites the first element of the caller's array in place.
        commandLine[0] = f.getAbsolutePath();

        InputStream in = new FileInputStream(f);

        // Reads at most two leading bytes, stopping early when available() reports nothing; a
        // shorter file never counts as a script.
        char[] buf = new char[2]; int x=0;
        while (in.available() > 0) {
            buf[x++] = (char)in.read();
            if (x >= buf.length) {
                break;
            }
        }

        // For a script beginning '#!/bin/sh', the rest of that line, translated, is prepended:
        // {run.sh, a} becomes {/bin/sh, /abs/run.sh, a}, which is then resolved again.
        if (x == buf.length && buf[0] == '#' && buf[1] == '!') {
            // Parse the interpreter
            StringBuffer buffer = new StringBuffer();
            int c = in.read();
            while (true) {
                if (c == -1 || c == '\n' || c == '\r') {
                    break;
                }
                buffer.append((char)c);
                c = in.read();
            }
            in.close();
            String interpreter = buffer.toString().trim();
            String[] oldArgs = commandLine;
            commandLine = new String[oldArgs.length + 1];
            commandLine[0] = translate(translations, interpreter);
            for (int i = 0; i < oldArgs.length; i++) {
                commandLine[i+1] = oldArgs[i];
            }
            // Recurse, in the case that one chain of interpreters leads to another.
            return resolveExecutable(dirs, translations, commandLine);
        }
        in.close();

        return commandLine;
    }

    private static String translate(Tuple[] translations, String string) {
        // Exact, case-sensitive key match; the first matching translation wins, and with no
        // translations or no match the name is returned unchanged.
        if (translations == null) {
            return string;
        }
        for (int i=0; i < translations.length; i++) {
            if (translations[i].key.equals(string)) {
                return translations[i].value;
            }
        }
        return string;
    }

    private static File findFile(String dir, String name) {

        // The name is tried alone before the directory, so a translation to an existing absolute
        // path succeeds at the first directory checked.
        File file = new File(name);
        if(file.exists()) {
            return file;
        }

        File d = new File(dir);
        if(d.isDirectory() == false) {
            return null;
        }

        File f = new File(d, name);
        // Falls back to the first file in the directory whose name starts with name plus '.', so
        // 'tool' may match 'tool.sh'; listFiles gives no order, so with several matches the pick
        // is not fixed.
        if(f.exists() == false) {
            // Check if name IS actually a prefix of a filename.
            String prefix = name + ".";
            f = null;
            File[] files = d.listFiles();
            for(int i=0; i < files.length; i++) {
                if(files[i].getName().startsWith(prefix)) {
                    f = files[i];
                    break;
                }
            }
            if(f == null) {
                return null;
            }
        }
        return f;
    }

    private static int waitAndDrain(Process p,
                                    PrintStream printer) throws IOException {

        // Stays 1 if starting the pumps or waiting throws; the exception is then printed to the
        // printer when one is given.
        int resultCode = 1;

        // Closing stdin lets a child that reads input see end of stream instead of waiting.
        p.getOutputStream().close();

        InputStream is = p.getInputStream();
        InputStream es = p.getErrorStream();

        try {

            LinePrinter wrappedPrinter     = new LinePrinter(printer);

            StreamPump stdoutPump = new StreamPump(new BufferedReader(new InputStreamReader(is)), wrappedPrinter);
            StreamPump stderrPump = new StreamPump(new BufferedReader(new InputStreamReader(es)), wrappedPrinter);

            // Each stream has its own worker so a full pipe on either side cannot stall the child
            // during waitFor.
            WorkerThread stdoutThread = ThreadPool.obtain();
            WorkerThread stderrThread = ThreadPool.obtain();

            stdoutThread.execute(stdoutPump);
            stderrThread.execute(stderrPump);

            resultCode = p.waitFor();
            // Waiting for both pumps after exit makes sure all output is printed before the code
            // is returned.
            stdoutPump.awaitFinished();
            stderrPump.awaitFinished();

        } catch (Throwable t) {
            if (printer != null) {
                t.printStackTrace(printer);
            }
        } finally {
            try {
                // Close failures are swallowed so they do not replace the exit code.
                is.close();
            } catch (Throwable t) {}
            try {
                es.close();
            } catch (Throwable t) {}
        }
        return resultCode;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The executable is not an existing path and no search path was given.
     */
    public static class ExNoSearchPath extends Exception {
        public ExNoSearchPath() {
            super("no search path: set the variable EXEC_PATH to the directories to search, separated by ;");
        }
    }

    /**
     * The executable was not found in any of the search directories.
     */
    public static class ExNotFound extends Exception {
        public ExNotFound(String[] dirs, String exe) {
            // Reached only with a non-null search list; an empty list makes joinPaths return null,
            // shown as 'null'.
            super("executable '" + exe + "' not found in " + joinPaths(dirs));
        }
    }
}
