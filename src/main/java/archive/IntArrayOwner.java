/*
 * Abstract base giving package subclasses a shared int array field.
 */
package archive;

abstract class IntArrayOwner {
    int[] values;
}
