/*
 * Holds one static reset method whose body does nothing.
 */
package archive;

public final class Placeholder {
    public static void reset() {
    }
}
