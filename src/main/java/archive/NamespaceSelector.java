/*
 * Tracks a current namespace that starts at "/" and changes it only after the server confirms that
 * the target exists. The new name is made absolute, normalized and sent as an
 * asset.namespace.exists request through the registry. It is stored only when the reply's exists
 * flag is true. Any failure leaves the old namespace in place and is rethrown unchanged, checked
 * or not.
 */
package archive;

public final class NamespaceSelector {
    String namespace;
    final RequestFactory registry;

    public NamespaceSelector(final RequestFactory registry) {
        this.namespace = "/";
        this.registry = registry;
    }

    public final void setNamespace(String ns) {
        try {
            // A relative name is joined to the current one: current "/a" with "b" gives "/a/b",
            // and with current "/" the joined "//b" is left to normalizePath.
            if (!ns.startsWith("/")) {
                ns = this.namespace + "/" + ns;
            }
            ns = PathNormalizer.normalizePath(ns, "/", ".", "..");
            final StringXmlWriter w = XmlWriterPool.acquire();
            try {
                w.writeFullElement("namespace", null, ns);
                final XmlElement xe = this.registry.createWithSource(null, "asset.namespace.exists",
                        w.getText(), null, null, null);
                if (!xe.selectBoolean("exists")) {
                    throw new Exception("The namespace '" + ns + "' does not exist");
                }
                this.namespace = ns;
            } finally {
                // The pooled writer is released whether the check passes, fails or throws.
                XmlWriterPool.release(w);
            }
        }
        catch (Throwable t) {
            throw NamespaceSelector.<RuntimeException>rethrow(t);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
