/*
 * Option type for URL strings. A value is valid when it starts with one of five fixed scheme
 * prefixes or ProtocolRegistry.isRegisteredScheme accepts it. describe lists the accepted forms,
 * including the prefixes held by the registry.
 */
package archive;

import java.util.Iterator;

public final class UrlType extends OptionType {
    static {
        new UrlType();
    }

    @Override
    public final String format(Object value) {
        return value.toString();
    }

    @Override
    public final int getTypeId() {
        return 15;
    }

    @Override
    public final String getTypeName() {
        return "url";
    }

    @Override
    public final boolean isValid(String value) {
        // Prefix matching is case sensitive, so "HTTP:x" passes only if the registry accepts it; a
        // null value throws NullPointerException.
        if (value.startsWith("http:")) {
            return true;
        }
        if (value.startsWith("https:")) {
            return true;
        }
        if (value.startsWith("file:")) {
            return true;
        }
        if (value.startsWith("dods:")) {
            return true;
        }
        if (value.startsWith("doi:")) {
            return true;
        }
        if (ProtocolRegistry.isRegisteredScheme(value)) {
            return true;
        }
        return false;
    }

    @Override
    public final String describe() {
        // The text starts with the http, https and file forms and adds one ", prefix:<path>" per
        // registry prefix in iteration order, so a registered "ftp" makes it end in ",
        // ftp:<path>]".
        String text = "URL of the form [http:<path>, https:<path>, file:<path>";
        Iterator iterator = ProtocolRegistry.getPrefixes().iterator();
        String scheme;
        while (iterator.hasNext()) {
            scheme = (String)iterator.next();
            text = text + ", " + scheme + ":<path>";
        }
        text = text + "]";
        return text;
    }

    @Override
    public final Class getValueClass() {
        return null;
    }
}
