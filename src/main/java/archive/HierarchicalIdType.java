/*
 * An option type for hierarchical identifiers. Validation is delegated to HierarchicalId.isValid,
 * values are formatted through toString, and isSameTypeAs adds no checks beyond the base class
 * because the type has no settings of its own.
 */
package archive;

import arc.dtype.HierarchicalId;

public final class HierarchicalIdType extends OptionType {
    static {
        new HierarchicalIdType();
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        return true;
    }

    @Override
    public final String format(Object value) {
        // A null value throws here, since toString is called on it.
        return value.toString();
    }

    @Override
    public final int getTypeId() {
        return 18;
    }

    @Override
    public final String getTypeName() {
        return "hierarchical-id";
    }

    @Override
    public final boolean isValid(String value) {
        return HierarchicalId.isValid(value);
    }

    @Override
    public final String describe() {
        return "A hierarchical identifier of the form N.N.N - arbitrary depth";
    }

    @Override
    public final Class getValueClass() {
        return HierarchicalId.class;
    }
}
