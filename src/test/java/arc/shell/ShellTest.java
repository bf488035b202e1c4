/*
 * Each test gets a new Shell writing to an in-memory stream and holding the built-ins of a
 * CommandRegistry made with all null arguments, evaluates Tcl text through eval and compares the
 * returned string; tearDown disposes the interpreter so none outlives its test. Several tests call
 * programs under /bin or read /proc/self/fd, so they assume such a system.
 */
package arc.shell;

import archive.CommandRegistry;
import archive.FileAttachment;
import archive.LinePrinter;
import archive.StreamPump;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tcl text run by Shell.eval in a shell holding the built-in commands of
 * CommandRegistry.registerBuiltins (the local ones need no server).
 */
class ShellTest {
    @TempDir
    Path dir;

    Shell shell;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        shell = new Shell(new PrintStream(out, true));
        shell.registerCommands(new CommandRegistry(null, null, null, null, null, null)
                .registerBuiltins().commands.getCommandMap());
    }

    @AfterEach
    void tearDown() {
        shell.tcl.dispose();
    }

    @Test
    void scriptWithVariableAndProc() throws Exception {
        assertEquals("7", shell.eval("set a 3; proc add {x y} { return [expr {$x + $y}] }; add $a 4"));
    }

    @Test
    void sourceRollsBackVariablesUnlessExported() throws Exception {
        Path script = dir.resolve("s.tcl");
        Files.writeString(script, "set old changed\nset created 1\nset kept 0\nexport kept 2\nincr old2\nset r done\n");
        shell.eval("set old orig; set old2 5");
        // Backslashes become slashes because Tcl reads a backslash as an escape; source returns
        // the result of the script's last command.
        assertEquals("done", shell.eval("source " + script.toString().replace('\\', '/')));
        // incr made old2 6 and old was set to changed, yet both are back to their earlier values,
        // while kept holds the 2 it was exported with.
        assertEquals("orig 5 2", shell.eval("list $old $old2 $kept"));
        assertEquals("0", shell.eval("info exists created"));
    }

    @Test
    void tryCatchesCommandErrorAndRunsFinally() throws Exception {
        // xvalue with one argument throws, and the catch clause receives the exception's class
        // name and message.
        shell.eval("try { xvalue a } catch { Exception cls msg } { set caught \"$cls: $msg\" } finally { set fin 1 }");
        assertEquals("java.lang.Exception: Invalid number of arguments. Expected xvalue <path> <doc>", shell.eval("set caught"));
        assertEquals("1", shell.eval("set fin"));
        // catch returns 1 for the error; braces are removed because list quotes the message, which
        // has spaces.
        assertEquals("1 Invalid number of arguments. Expected xvalue <path> <doc>", shell.eval("list [catch {xvalue a} m] $m").replace("{", "").replace("}", ""));
        // An error that no clause matches leaves try.
        assertThrows(Exception.class, () -> shell.eval("try { xvalue a } catch { IOException c m } { set x 1 }"));
    }

    @Test
    void varsubExpandsTemplate() throws Exception {
        shell.eval("set name World");
        assertEquals("Hello World!", shell.eval("varsub {Hello <!--#mf:variable name-->!}"));
        // -name=you takes precedence over the variable name set to World.
        assertEquals("Hello you!", shell.eval("varsub -name=you {Hello <!--#mf:variable name-->!}"));
    }

    @Test
    void execReturnsOutputInCallersEnvironment() throws Exception {
        assertEquals("hello", shell.eval("exec -return output /bin/echo hello").trim());
        // Matching this JVM's PATH shows exec passes the caller's environment on; the braces keep
        // Tcl from substituting $PATH itself.
        assertEquals(System.getenv("PATH"), shell.eval("exec -return output /bin/sh -c {echo $PATH}").trim());
        // Without -return output the result is the exit status, 1 for /bin/false.
        assertEquals("1", shell.eval("exec /bin/false"));
    }

    @Test
    void xmlCommands() throws Exception {
        // xnew places its elements under a result root, as xelement's output and the xslt path
        // result/a show.
        shell.eval("set d [xnew :a -x 1 hello]");
        assertEquals("1", shell.eval("xvalue a/@x $d"));
        assertEquals("bye", shell.eval("xvalue a [xset a $d bye]"));
        assertEquals("0", shell.eval("xexists a/@x [xremove a/@x $d]"));
        // The added document keeps its own result root, so b lands at a/result/b.
        assertEquals("two", shell.eval("xvalue a/result/b [xadd $d [xnew :b two] a]"));
        assertEquals("5", shell.eval("xvalue c [xmerge $d [xnew :c 5]]"));
        shell.eval("set e [xnew :a -x 1 :a -x 3 :a -x 2]");
        assertEquals("3", shell.eval("xcount a $e"));
        assertEquals("1 3", shell.eval("list [xmin a/@x $e] [xmax a/@x $e]"));
        assertEquals("1 3 2", shell.eval("xvalues a/@x $e"));
        assertEquals("<result><a x=\"1\"/></result>", shell.eval("xelement a $e"));
        assertEquals("3", shell.eval("xcount a [xelements a $e]"));
        assertEquals("a&lt;b", shell.eval("xsafe {a<b}"));
        Path file = dir.resolve("d.xml");
        shell.eval("xwrite " + file.toString().replace('\\', '/') + " $d");
        assertEquals(shell.eval("set d"), Files.readString(file));
        shell.eval("xdisplay $d");
        assertTrue(out.toString().contains(":a -x \"1\" \"hello\""), out.toString());
    }

    @Test
    void xsltTransformsWithStylesheet() throws Exception {
        Path xsl = dir.resolve("t.xsl");
        Files.writeString(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">x=<xsl:value-of select=\"result/a/@x\"/></xsl:template>"
                + "</xsl:stylesheet>");
        // The file: URI is used as given because its colon lies past index 1, while a bare path
        // would first become a file URI.
        assertEquals("x=1", shell.eval("xslt " + xsl.toUri() + " [xnew :a -x 1 hello]"));
    }

    @Test
    void xsltReadsStylesheetInItsDeclaredEncoding() throws Exception {
        Path xsl = dir.resolve("latin1.xsl");
        Files.writeString(xsl, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">caf\u00e9=<xsl:value-of select=\"result/a/@x\"/></xsl:template>"
                + "</xsl:stylesheet>", StandardCharsets.ISO_8859_1);
        // é is one byte in ISO-8859-1 and is not valid UTF-8 before "=", so the expected text
        // shows the declared encoding was used.
        assertEquals("caf\u00e9=1", shell.eval("xslt " + xsl.toUri() + " [xnew :a -x 1 hello]"));
    }

    @Test
    void unknownCommandAndSyntaxErrorGiveMessages() {
        Exception e = assertThrows(Shell.ExExecute.class, () -> shell.eval("nosuch 1"));
        assertTrue(e.getMessage().startsWith("invalid command name \"nosuch\""), e.getMessage());
        e = assertThrows(Shell.ExExecute.class, () -> shell.eval("set a {b"));
        assertTrue(e.getMessage().startsWith("missing close-brace"), e.getMessage());
    }

    @Test
    void nestedRelativeSourceAndEvaluateParameters() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("a.tcl"), "source lib/b.tcl\n");
        Files.writeString(dir.resolve("lib/b.tcl"), "set r nested\n");
        // The path is relative to the working directory while a.tcl sources lib/b.tcl, so the
        // nested source must resolve against the sourcing file's folder.
        String rel = Path.of("").toAbsolutePath().relativize(dir).toString().replace('\\', '/');
        assertEquals("nested", shell.eval("source " + rel + "/a.tcl"));
        Map<String, String> params = new HashMap<>(Map.of("x", "old"));
        FileAttachment in = new FileAttachment(Files.writeString(dir.resolve("p.tcl"), "set x new\n").toFile());
        // The script starts with x preset from the map and writes its new value back into the same
        // map.
        shell.evaluate("p", in, params);
        in.close();
        assertEquals("new", params.get("x"));
    }

    @Test
    void tryRunsFinallyOnceAndPassesOnLoopAndReturnCodes() throws Exception {
        shell.eval("set fin 0");
        // The error from finally escapes, the catch clause does not run because the body
        // succeeded, and fin shows finally ran once.
        assertThrows(Exception.class, () -> shell.eval("try { set a 1 } catch { Exception c m } { set h 1 } finally { incr fin; error boom }"));
        assertEquals("0 1", shell.eval("list [info exists h] $fin"));
        // At x=2 continue skips incr n but finally still counts: n 2, cnt 3.
        assertEquals("2 3", shell.eval("set n 0; set cnt 0; foreach x {1 2 3} { try { if {$x == 2} continue; incr n } finally { incr cnt } }; list $n $cnt"));
        // cnt carries on from 3: x=1 makes n 1 and cnt 4, and at x=2 finally makes cnt 5 before
        // break leaves the loop.
        assertEquals("1 5", shell.eval("set n 0; foreach x {1 2 3} { try { if {$x == 2} break; incr n } finally { incr cnt } }; list $n $cnt"));
        shell.eval("proc p {} { try { return 5 } finally { set ::f 1 }; return 7 }");
        shell.eval("proc q {} { try { xvalue a } catch { Exception c m } { return caught } finally { set ::g 1 } }");
        // p returns 5, not 7, with finally setting ::f; q returns from its catch clause with
        // finally still setting ::g.
        assertEquals("5 1 caught 1", shell.eval("list [p] $f [q] $g"));
    }

    @Test
    void templateIfsAndNumericMinMaxAndNewlinesInArguments() throws Exception {
        shell.eval("set a 1; set b 2");
        assertEquals("AB", shell.eval("varsub {<!--#mf:if a=\"1\"-->A<!--#mf:endif a--><!--#mf:if b=\"2\"-->B<!--#mf:endif b-->}"));
        shell.eval("set e [xnew :a -x 9 :a -x 10]");
        // Compared as numbers 9 is the minimum; as strings "10" would come first.
        assertEquals("9 10", shell.eval("list [xmin a/@x $e] [xmax a/@x $e]"));
        shell.eval("set d [xnew {:a x \n\n:b y}]");
        assertEquals("x y", shell.eval("list [xvalue a $d] [xvalue b $d]"));
    }

    @Test
    void execClosesTheScriptItReadsAndPumpEndsOnReadError() throws Exception {
        Path script = Files.writeString(dir.resolve("s.sh"), "#!/bin/sh\necho hi\n");
        String fds = "/proc/self/fd";
        int before = new File(fds).list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals("hi", shell.eval("exec -return output " + script).trim());
        }
        // Fewer than 10 more descriptors allows slack, while one left open per run would add about
        // 20.
        assertTrue(new File(fds).list().length < before + 10);
        StreamPump pump = new StreamPump(new BufferedReader(new Reader() {
            public int read(char[] b, int o, int n) throws IOException { throw new IOException("broken pipe"); }
            public void close() {}
        }), new LinePrinter(new PrintStream(out)));
        new Thread(pump).start();
        // The reader fails on its first read, and awaitFinished must still return within 10
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), pump::awaitFinished);
    }
}
