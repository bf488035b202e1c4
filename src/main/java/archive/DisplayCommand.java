/*
 * Handles the display shell command by reading and writing text settings on a shared Console. With
 * no arguments, execute builds a one-line summary from the console getters; otherwise it
 * dispatches on the first argument to a single setter. Each attribute other than reset has the
 * same shape: with exactly one value it converts and stores that value, and with any other count
 * it echoes the current value and returns early. printUsage only writes static help text and
 * touches no state.
 */
package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;

/**
 * Shell command that shows or changes the settings held by the console. With no arguments it
 * prints every setting on one line; with an attribute it sets that attribute.
 */
public final class DisplayCommand implements Command
{
    /**
     * Shared console whose getters feed the summary and whose setters every attribute branch
     * calls; settings changed here are visible to anything else holding the same Console.
     */
    private final Console terminal;

    public DisplayCommand(Console terminal) {
        this.terminal = terminal;
    }

    public final void printUsage(PrintStream out) {

        out.println("display: ");
        out.println("\tsynopsis:");
        out.println("\t\tAllows the terminal display characteristics to be viewed or controlled.");
        out.println();
        out.println("\targuments:");
        out.println("\t\t<attribute> <attribute args> [optional] If supplied, sets the attribute. If not supplied displays the current settings.");
        out.println("\n\t\tAttribute options are: ");
        out.println("\t\t\treset\t\t\t\tReset to startup mode.");
        out.println("\t\t\tbg-colour <colour>\tSets the background colour.");
        out.println("\t\t\tfg-colour <colour>\tSets the foreground colour.");
        out.println("\t\t\tfont-name <font>\tSets the font type.");
        out.println("\t\t\tfont-size <size>\tSets the font size.");
        out.println("\t\t\tlinewrap [on|off]\tEnables of disables line wrapping.");
    }

    @SneakyThrows
    public final String execute(Shell thisShell, String commandName, String[] args, PrintStream out) {
        // Display current values if no args
        if (args == null || args.length == 0) {
            // Both getTextFamily and getTextFontName are printed, although the font-name attribute
            // below writes through setTextFamily.
            out.println("display [font-family " + terminal.getTextFamily()
                             + ", font-name " + terminal.getTextFontName()
                             + ", font-size " + terminal.getTextSize()
                             + ", bg-colour " + terminal.getTextBackground()
                             + ", fg-colour " + terminal.getTextForeground()
                             + ", linewrap " + (terminal.getLineWrap() ? "on" : "off")
                             + "]"
            );
        } else {
            // Attribute names are matched case-insensitively, so "BG-Colour" selects the bg-colour
            // branch.
            final String attribute = args[0];
            
            // Reset?
            if (attribute.equalsIgnoreCase("reset")) {
                terminal.resetFont();
            }
            
            // bg-colour?
            else if (attribute.equalsIgnoreCase("bg-colour")) {
                // A value count other than one (the attribute alone, or extra words) turns the
                // command into a query: for example "display bg-colour" prints the current
                // background and changes nothing.
                if (args.length != 2) {
                    out.println("display bg-colour " + terminal.getTextBackground());
                    return null;
                }
                
                final String bgColour = args[1];
                
                terminal.setTextBackground(bgColour);
            }
            
            // fg-colour?
            else if (attribute.equalsIgnoreCase("fg-colour")) {
                if (args.length != 2) {
                    out.println("display fg-colour " + terminal.getTextForeground());
                    return null;
                }
                
                final String fgColour = args[1];
                
                terminal.setTextForeground(fgColour);
            }
            
            // font-size?
            else if (attribute.equalsIgnoreCase("font-size")) {
                if (args.length != 2) {
                    out.println("display font-size " + terminal.getTextSize());
                    return null;
                }
                
                // A non-numeric size makes Integer.parseInt throw NumberFormatException before
                // setTextSize runs, so the old size is kept.
                final int fontSize = Integer.parseInt(args[1]);
                
                terminal.setTextSize(fontSize);
            }
            
            // font-name?
            else if (attribute.equalsIgnoreCase("font-name")) {
                if (args.length != 2) {
                    out.println("display font-name " + terminal.getTextFontName());
                    return null;
                }
                
                String fontName = args[1];
                
                // The font-name attribute stores its value through setTextFamily.
                terminal.setTextFamily(fontName);
            }
            
            // linewrap?
            else if (attribute.equalsIgnoreCase("linewrap")) {
                if (args.length != 2) {
                    out.println("display linewrap " + (terminal.getLineWrap() ? "on" : "off"));
                    return null;
                }
                
                // on and off are matched case-insensitively; any other word prints the accepted
                // forms and leaves the wrap setting unchanged.
                if (args[1].equalsIgnoreCase("on")) {
                    terminal.setLineWrap(true);
                } else if (args[1].equalsIgnoreCase("off")) {
                    terminal.setLineWrap(false);
                } else {
                    out.println("display linewrap [on|off]");
                }
            }
            
            // Unknown attribute
            else {
                // Reached for any first argument that matches none of the names above; no setting
                // has been changed at this point.
                throw new Exception("Invalid display attribute");
            }
        }
        
        return null;
    }
}
