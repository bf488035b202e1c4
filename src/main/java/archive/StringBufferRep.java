/*
 * Internal representation that keeps a TclObject's text in a StringBuffer, so repeated appends
 * change one buffer. The static helpers first switch an object to this rep, fixing its current
 * text. They then edit the buffer and invalidate the string rep, so the next toString rebuilds the
 * text from the buffer. fromString and the other factories create objects that already use this
 * rep.
 */
package archive;

import tcl.lang.InternalRep;
import tcl.lang.TclObject;

public final class StringBufferRep implements InternalRep {
    /**
     * Null until it is first needed. While it is null, toString yields the empty string.
     */
    StringBuffer buffer;

    private StringBufferRep() {
        this.buffer = null;
    }

    private StringBufferRep(StringBuffer buffer) {
        this.buffer = buffer;
    }

    public final InternalRep duplicate() {
        // The copy starts without a buffer, so it shares nothing with this rep and its own
        // toString gives "".
        return new StringBufferRep();
    }

    public final void dispose() {
    }

    public final String toString() {
        String text;
        if (this.buffer != null) {
            text = this.buffer.toString();
        }
        else {
            text = "";
        }

        return text;
    }

    public static TclObject fromString(String text) {
        // Jacl has no public (rep, text) constructor: the rep holds the text, and toString() fixes
        // it as the string rep, which a duplicate keeps.
        TclObject object = new TclObject(new StringBufferRep(new StringBuffer(text)));
        object.toString();
        return object;
    }

    /**
     * No toString call happens here. The rep holds the caller's buffer itself, and no string rep
     * is fixed yet.
     */
    public static TclObject fromBuffer(StringBuffer buffer) {
        return new TclObject(new StringBufferRep(buffer));
    }

    public static final TclObject fromObject(Object value) {
        String text = value.toString();
        return StringBufferRep.fromString(text);
    }

    public static final TclObject fromChar(char c) {
        char[] chars = new char[1];
        chars[0] = c;
        return StringBufferRep.fromString(new String(chars));
    }

    /**
     * Objects already on this rep are left alone. For any other object, toString fixes its text
     * before the rep is swapped for an empty one, so the text survives the swap.
     */
    private static void ensureStringRep(TclObject object) {
        InternalRep rep;
        if ((rep = object.getInternalRep()) instanceof StringBufferRep) {
            return;
        }

        object.toString();
        object.setInternalRep(new StringBufferRep());
    }

    public static final void append(TclObject object, String text) {
        StringBufferRep.ensureStringRep(object);
        StringBufferRep rep = (StringBufferRep)object.getInternalRep();
        // A freshly swapped rep has no buffer, so it is seeded with the current text. That text
        // must be read before invalidateStringRep runs. Example: an object holding "ab" with "c"
        // appended ends with buffer "abc".
        if (rep.buffer == null) {
            rep.buffer = new StringBuffer(object.toString());
        }

        object.invalidateStringRep();
        rep.buffer.append(text);
    }

    public static final void appendChars(TclObject object, char[] chars, int offset, int count) {
        StringBufferRep.ensureStringRep(object);
        StringBufferRep rep = (StringBufferRep)object.getInternalRep();
        if (rep.buffer == null) {
            rep.buffer = new StringBuffer(object.toString());
        }

        object.invalidateStringRep();
        rep.buffer.append(chars, offset, count);
    }

    /**
     * Appends the string form of the other object.
     */
    public static final void appendResult(TclObject object, TclObject other) {
        StringBufferRep.append(object, other.toString());
    }

    /**
     * Empties the buffer in place, or creates an empty one, and then drops the string rep so the
     * object reads as "".
     */
    public static void clear(TclObject object) {
        StringBufferRep.ensureStringRep(object);
        StringBufferRep rep = (StringBufferRep)object.getInternalRep();
        if (rep.buffer == null) {
            rep.buffer = new StringBuffer();
        }
        else {
            rep.buffer.setLength(0);
        }

        object.invalidateStringRep();
    }
}
