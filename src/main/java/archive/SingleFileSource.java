package archive;

import java.io.File;
import java.text.StringCharacterIterator;

public class SingleFileSource
    implements FileCursor
{
    private File file;
    
    public SingleFileSource(File file)
    {
        this.file = file;
    }

    public SingleFileSource()
    {
    }

    public final boolean hasNext()
    {
        if (this.file == null)
        {
            return false;
        }
        
        return true;
    }

    public final File next()
    {
        if (this.file == null)
        {
            return null;
        }
        else
        {
            File f = this.file;
            // Clearing the field hands the file out only once; a second next() returns null and
            // hasNext() turns false.
            this.file = null;
            return f;
        }
    }

    public final File peek(int n)
    {
        if (n == 0)
        {
            return this.file;
        }
        else
        {
            // Nothing exists beyond position 0, so look-ahead loops stop at offset 1.
            return null;
        }
    }

    public static String replaceQuotes(String s, String replacement, char quote)
    {
        int start = 0, end = -1;
        
        if (s == null)
        {
            return null;
        }
        
        TextBuffer buffer = StringBufferPool.borrowSized(s.length());
        
        try
        {
            // find first quote
            end = -1;
            // Each pass appends the text from start up to the next double quote, then the
            // replacement. start moves onto that quote, so the quote is copied at the head of the
            // next segment: a"b with X gives aX"b.
            while (start >= 0 && (end =s.indexOf('\"', end+1)) != -1)
            {
                buffer.append(s.substring(start, end));
                buffer.append(replacement);
                start = end;
            }
            buffer.append(s.substring(start));

            return buffer.toString();
        }
        finally
        {
            // The return value is built before this finally block runs, so the string is complete
            // before the buffer goes back to the pool, even if appending threw.
            StringBufferPool.release(buffer);
        }
    }
    
    /**
     * Null-safe equivalent of <code>a.equals(b)</code>.
     * 
     * @param s1
     * @param s2
     * @return true if <code>s1</code> is equal to <code>s2</code>. 
     * Two nulls are considered to be equal.
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        return s1 == null ? s2 == null : s2 != null && s1.equals(s2);
    }


    public static String unescape(String s, char quote)
    {
        try {
            StringBuffer unescaped = new StringBuffer(s.length());
            StringCharacterIterator iter = new StringCharacterIterator(s);
            char ch;
            
            for (ch = iter.current(); ch != StringCharacterIterator.DONE; ch = iter.next()) {
                switch (ch) {
                case '\\':
                    ch = iter.next();
                    if (ch == StringCharacterIterator.DONE) {
                        throw new Exception("Invalid string literal - unexpected end of escape.");
                    }
                    // an escaped quote character stands for itself
                    if (ch == quote) {
                        unescaped.append(quote);
                        break;
                    }
                    switch (ch) {
                        case '0' : case '1' : case '2' : case '3' :
                            // Escapes starting 0 to 3 take up to three octal digits and 4 to 7 up
                            // to two, which keeps the value at most 0377 (255): \101 gives A, \60
                            // gives 0.
                            unescaped.append(parseOctalEscape(iter, 3));
                            break;
                        case '4' : case '5' : case '6' : case '7' :
                            unescaped.append(parseOctalEscape(iter, 2));
                            break;
                        case 'b' : 
                            unescaped.append('\b');
                            break; // backspace
                        case 't' : 
                            unescaped.append('\t');
                            break; // Horizontal tab    
                        case 'n' : 
                            unescaped.append('\n');
                            break; // newline
                        case 'f' : 
                            unescaped.append('\f');
                            break; // form feed
                        case 'r' : 
                            unescaped.append('\r');
                            break; // carriage return
                        case 'u' : 
                            unescaped.append(parseUnicodeEscape(iter));
                            break;
                        case '\\' : 
                            unescaped.append('\\');
                            break;
                        default   :
                            throw new Exception("Invalid string literal - invalid escape sequence");
                    }
                    break;
                    // This default belongs to the outer switch, so any character other than a
                    // backslash is copied as is.
                    default :
                        unescaped.append(ch);
                        break;
                }
            }
            return unescaped.toString();
        } catch (Throwable t) {
            // rethrow always throws, so this throw only satisfies the compiler. The original
            // throwable reaches the caller, whether checked or not, including the invalid-literal
            // exceptions above.
            throw rethrow(t);
        }
    }
    
    public static char parseUnicodeEscape(StringCharacterIterator iter) {
        char ch;
        StringBuffer unicode = new StringBuffer(4);
        ch = iter.next();
        while (ch != StringCharacterIterator.DONE && unicode.length() != 4) {
            unicode.append(ch);
            ch = iter.next();
        } 
        // leave the iterator on the last digit, where the caller's next() expects it
        iter.previous();
        return (char)Integer.parseInt(unicode.toString(), 16);
    }
    
    public static char parseOctalEscape(StringCharacterIterator iter, int length)  {
        char ch;
        StringBuffer octal = new StringBuffer(length);
        octal.append(iter.current());
        ch = iter.next();
        // Starts from the digit the caller already saw, so that digit counts toward length. The
        // loop stops at a non-octal character or DONE.
        while (ch >= '0' && ch <= '7' && octal.length() != (length)) {
            octal.append(ch);
            ch = iter.next();
        }
        // leave the iterator on the last digit, where the caller's next() expects it
        iter.previous();
        return (char)Integer.parseInt(octal.toString(), 8);    
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the throwable is thrown as
        // is, without wrapping.
        throw (T) thrown;
    }
}
