/*
 * Contract for an object with a name, label, help text, a collection of items and an owner of the
 * same type.
 */
package archive;

import java.util.Collection;

public interface Describable {
    String getName();

    Collection getItems();

    String getLabel();

    String getHelp();

    Describable getOwner();
}
