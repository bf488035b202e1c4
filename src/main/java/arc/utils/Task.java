/*
 * Abstract runnable base with a static thread-local and static registry map; toString returns
 * null.
 */
package arc.utils;

import java.util.HashMap;
import java.util.Map;

public abstract class Task implements Runnable {

    private static ThreadLocal threadLocal = new ThreadLocal();
    private static Map registry = new HashMap();

    @Override
    public String toString() {
        return null;
    }
    
}
