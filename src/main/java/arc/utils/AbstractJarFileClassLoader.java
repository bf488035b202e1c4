/*
 * Class loader base holding an open jar and a class cache, both released when the loader is
 * finalized.
 */
package arc.utils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.jar.JarFile;

public abstract class AbstractJarFileClassLoader extends ClassLoader {

    private JarFile jarFile;
    private Hashtable classCache;

    private void closeJar() throws IOException {
       if(this.jarFile != null) {
           this.jarFile.close();
           // Cleared so a second call skips close.
           this.jarFile = null;
       }
       this.classCache = null;
    }

    @Override
    public void finalize() throws IOException {
        closeJar();
    }

}
