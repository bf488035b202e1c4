/*
 * A Date whose toString picks DateType's date-only or date-time text by the withTime flag.
 */
package archive;

import java.util.Date;

public final class CustomDate extends Date {
    private boolean withTime;

    @Override
    public final String toString() {
        return withTime ? DateType.formatDateTime(this) : DateType.formatDate(this);
    }
}
