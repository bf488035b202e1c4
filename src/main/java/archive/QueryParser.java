/*
 * Decodes URL-encoded text and splits query strings into pairs; both helpers are static and keep
 * no state between calls.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;

import java.util.Collection;
import java.util.Vector;

/**
 * Helpers for URL-encoded query strings.
 */
public class QueryParser {

    public QueryParser (final XmlElement config)

            throws ExSyntaxError {

        /* Read the event attribute. */
        String event = config.selectString ("@event");
        if ((event != null) && ((!event.equalsIgnoreCase ("click")) &&
            (!event.equalsIgnoreCase ("entry")) &&
            (!(event.equalsIgnoreCase ("exit"))))) {
        }
    }

    public QueryParser () { }

    /**
     * Converts an encoded URL to plain text.
     */
    public static String decodeUrl (final String input) {

        // The pooled buffer is released in finally, also when decoding throws.
        TextBuffer value = StringBufferPool.borrow ();

        try {

            char ch;		
            for (int i=0; i < input.length (); i++) {

                switch (ch = input.charAt (i)) {
                case '+':
                    ch = ' ';
                    break;

                case '%':
                    // The two characters after % are read as a hex code and skipped, so %20 gives
                    // a space; with fewer than two characters left, substring throws.
                    ch = (char)Integer.parseInt (input.substring (i + 1, i + 3), 16);
                    i += 2;
                    break;
                }
                value.append (ch);
            }
            // An empty input returns null rather than an empty string.
            if (value.length () == 0) {

                return null;

            } else {

                return value.toString ();
            }

        } finally {

            StringBufferPool.release (value);
        }
    }

    /**
     * Splits a query string into its pairs, separated by the given separator (e.g. '&amp;').
     */
    public static Collection splitValues (final String values,
                                          final char separator) {

        // A null query gives null, not an empty collection.
        if (values == null) {

            return null;
        }
        Collection result = new Vector ();
        PairParser parser = new PairParser (values, separator);
        // Pairs are added in the order the parser returns them.
        while (parser.hasMore ()) {

            result.add (parser.nextPair ());
        }
        return result;
    }
}
