/*
 * Keeps a list of header name-value pairs and looks up values by name, ignoring case. Separately,
 * indexOfInvalidChar scans a string for the first character outside an allowed set.
 */
package archive;

import java.util.Vector;

public class HeaderSet {
    private Vector entries;

    /**
     * version is not kept. entries is stored as given and must hold ComparablePair items.
     */
    public HeaderSet(HttpVersion version, Vector entries) {
        super();
        this.entries = entries;
    }

    public final String getValue(String name) {
        int index;
        // A set built with the no-argument constructor has no entries, so every lookup returns
        // null.
        if(this.entries == null) {
            return null;
        }

        // The scan stops at the first name that matches, so when a name appears twice the later
        // value is never returned.
        for(index = 0; index < this.entries.size(); ++index) {
            ComparablePair entry = (ComparablePair)this.entries.get(index);
            if(entry.getName().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public HeaderSet() {
    }

    /**
     * Returns the index of the first character at or after start that is a control character below
     * 32 other than tab, line feed or carriage return, or is one of " & < >, or is not defined in
     * Unicode, or is a UTF-16 surrogate (55296 to 57343). Returns -1 when there is none, including
     * when start is at or past the end. Example: "a<b" from 0 gives 1.
     */
    public static int indexOfInvalidChar(String text, int start) {
        int length = text.length();
        int index;
        for(index = start; index < length; ++index) {
            char c = text.charAt(index);
            if(c <= 8) {
                return index;
            }

            switch(c) {
                case 11: 
                case 12: {
                    return index;
                }
                default: {
                    switch(c) {
                        case 34: 
                        case 38: 
                        case 60: 
                        case 62: {
                            return index;
                        }
                        default: {
                            // Codes 14 to 31 fail this test and are rejected right away; tab, line
                            // feed and carriage return pass it.
                            if(c < 14 || c > 31) {
                                if(!Character.isDefined(c)) {
                                    return index;
                                }

                                if(c < 55296) {
                                    continue;
                                }

                                if(c <= 57343) {
                                    return index;
                                }

                                continue;
                            }

                            return index;
                        }
                    }
                }
            }
        }

        return -1;
    }
}
