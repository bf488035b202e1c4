/*
 * Empty base class whose only constructor simply calls Object's constructor.
 */
package archive;

public class Base {
    public Base() {
        super();
    }
}
