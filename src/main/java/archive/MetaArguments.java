package archive;

import java.util.Iterator;
import java.util.Vector;

/**
 * Writes parsed shell arguments (CommandCall elements, with their options nested) as XML, leaving
 * out the :in and :out arguments.
 */
public final class MetaArguments
{
    public static void applyOptions(StringXmlWriter writer, Vector arguments)
    {
        if (arguments == null)
        {
            return;
        }
        for (Iterator iter = arguments.iterator(); iter.hasNext();)
        {
            CommandCall arg = (CommandCall)iter.next();
            if (!arg.name.equals("in") && !arg.name.equals("out"))
            {
                writer.writeElement(arg.name, arg.arguments, arg.path);
                applyOptions(writer, arg.options);
                writer.endElement();
            }
        }
    }
}
