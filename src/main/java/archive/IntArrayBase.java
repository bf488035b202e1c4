/*
 * Starts the inherited values as a one-element array holding 1.
 */
package archive;

abstract class IntArrayBase extends IntArrayOwner {
    IntArrayBase() {
        this.values = new int[1];
        this.values[0] = 1;
    }
}
