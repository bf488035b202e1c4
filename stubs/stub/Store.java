// A stand-in for the data-management server, written for this project's tests (not the real server).
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The data the stand-in keeps: namespaces, assets with their versions, trusted certificates. It
 * lives in memory; with a storage folder it is also written to folder/store.bin after each change
 * and read back at start.
 */
final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Namespace path ("/", "/a", "/a/b") to the name of its store. */
    final TreeMap<String, String> namespaces = new TreeMap<>();
    final TreeMap<Long, Asset> assets = new TreeMap<>();
    /** Trusted certificates, PEM text. */
    final List<String> trusted = new ArrayList<>();
    long nextAssetId = 1;

    static final class Asset implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        String namespace;
        String name;
        final List<Version> versions = new ArrayList<>();

        Version latest() {
            return versions.get(versions.size() - 1);
        }
    }

    /** One version of an asset; a new one is made by each change. */
    static final class Version implements Serializable {
        private static final long serialVersionUID = 1L;
        int version;
        long mtime;
        String lctype;
        String ctype;
        String ext;
        /** The children of the meta element, as XML text. */
        String meta;
        byte[] content;
    }

    static Store load(File dir) throws IOException, ClassNotFoundException {
        File f = dir == null ? null : new File(dir, "store.bin");
        if (f == null || !f.exists()) {
            Store s = new Store();
            s.namespaces.put("/", "data");
            return s;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (Store) in.readObject();
        }
    }

    void save(File dir) throws IOException {
        if (dir == null) {
            return;
        }
        File tmp = new File(dir, "store.bin.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), new File(dir, "store.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
