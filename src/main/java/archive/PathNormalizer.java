package archive;

import java.util.Vector;

/**
 * Helpers for paths with a given separator: joining, folding "." and "..", and splitting.
 */
public final class PathNormalizer
{
    /**
     * Appends the relative path to the base, which may be null.
     */
    public static String joinPath(String base, String rel, String sep)
    {
        if (base == null)
        {
            return rel;
        }
        return base.endsWith(sep) ? base + rel : base + sep + rel;
    }

    /**
     * Folds the current ("." ) and parent ("..") parts, and drops empty ones: "/a/./b/../c" gives
     * "/a/c". A parent part at the root is dropped; at the start of a relative path it is kept.
     */
    public static String normalizePath(String path, String sep, String cur, String parent)
    {
        boolean absolute = path.startsWith(sep);
        Vector parts = new Vector();
        for (String part : path.split(java.util.regex.Pattern.quote(sep)))
        {
            if (part.length() == 0 || part.equals(cur))
            {
                continue;
            }
            if (part.equals(parent) && !parts.isEmpty() && !parts.lastElement().equals(parent))
            {
                parts.remove(parts.size() - 1);
            }
            else if (!part.equals(parent) || !absolute)
            {
                parts.add(part);
            }
        }
        String result = String.join(sep, parts);
        return absolute ? sep + result : result;
    }

    /**
     * Splits at the last (or first) separator: key is the part before it (the root separator for
     * a path just below the root), value the part after. With no separator, key is null.
     */
    public static KeyValuePair splitPath(String path, char sep, boolean atLast)
    {
        KeyValuePair pair = new KeyValuePair();
        int i = atLast ? path.lastIndexOf(sep) : path.indexOf(sep);
        pair.key = i == -1 ? null : path.substring(0, i == 0 ? 1 : i);
        pair.value = path.substring(i + 1);
        return pair;
    }
}
