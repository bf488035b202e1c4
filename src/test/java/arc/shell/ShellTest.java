package arc.shell;

import archive.CommandRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
        assertEquals("done", shell.eval("source " + script.toString().replace('\\', '/')));
        assertEquals("orig 5 2", shell.eval("list $old $old2 $kept"));
        assertEquals("0", shell.eval("info exists created"));
    }

    @Test
    void tryCatchesCommandErrorAndRunsFinally() throws Exception {
        shell.eval("try { xvalue a } catch { Exception cls msg } { set caught \"$cls: $msg\" } finally { set fin 1 }");
        assertEquals("java.lang.Exception: Invalid number of arguments. Expected xvalue <path> <doc>", shell.eval("set caught"));
        assertEquals("1", shell.eval("set fin"));
        assertEquals("1 Invalid number of arguments. Expected xvalue <path> <doc>", shell.eval("list [catch {xvalue a} m] $m").replace("{", "").replace("}", ""));
        // An error that no clause matches leaves try.
        assertThrows(Exception.class, () -> shell.eval("try { xvalue a } catch { IOException c m } { set x 1 }"));
    }

    @Test
    void varsubExpandsTemplate() throws Exception {
        shell.eval("set name World");
        assertEquals("Hello World!", shell.eval("varsub {Hello <!--#mf:variable name-->!}"));
        assertEquals("Hello you!", shell.eval("varsub -name=you {Hello <!--#mf:variable name-->!}"));
    }

    @Test
    void execReturnsOutputInCallersEnvironment() throws Exception {
        assertEquals("hello", shell.eval("exec -return output /bin/echo hello").trim());
        assertEquals(System.getenv("PATH"), shell.eval("exec -return output /bin/sh -c {echo $PATH}").trim());
        assertEquals("1", shell.eval("exec /bin/false"));
    }

    @Test
    void xmlCommands() throws Exception {
        shell.eval("set d [xnew :a -x 1 hello]");
        assertEquals("1", shell.eval("xvalue a/@x $d"));
        assertEquals("bye", shell.eval("xvalue a [xset a $d bye]"));
        assertEquals("0", shell.eval("xexists a/@x [xremove a/@x $d]"));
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
        assertEquals("caf\u00e9=1", shell.eval("xslt " + xsl.toUri() + " [xnew :a -x 1 hello]"));
    }

    @Test
    void unknownCommandAndSyntaxErrorGiveMessages() {
        Exception e = assertThrows(Shell.ExExecute.class, () -> shell.eval("nosuch 1"));
        assertTrue(e.getMessage().startsWith("invalid command name \"nosuch\""), e.getMessage());
        e = assertThrows(Shell.ExExecute.class, () -> shell.eval("set a {b"));
        assertTrue(e.getMessage().startsWith("missing close-brace"), e.getMessage());
    }
}
