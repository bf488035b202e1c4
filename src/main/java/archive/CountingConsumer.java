/*
 * Resolver that only counts how many times it is asked to resolve a file, and gives no output sink
 * for any file.
 */
package archive;

/**
 * Resolver that counts the consumed files.
 */
public final class CountingConsumer implements ConstructResolver {

    public long count = 0;

    /**
     * Constructor.
     */
    public CountingConsumer () { }

    public final OutputSink resolve (final ProfileConstruct construct,
                                     final String assetPath,
                                     final ReferenceInfo info) {

        this.count++;
        return null;
    }
}
