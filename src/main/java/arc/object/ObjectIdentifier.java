/*
 * Holds a label, identifier type and namespace, and joins them into one colon-separated string.
 */
package arc.object;

import archive.IdentifierType;
import archive.Label;

public final class ObjectIdentifier
{
	public ObjectIdentifier(Label label, IdentifierType identifierType, String namespace)
	{
		this.label = label;
		this.identifierType = identifierType;
		this.namespace = namespace;
	}

	@Override
	public final String toString()
	{
		// Example: label "a", type name "b", namespace "c" gives "a:b:c".
		return label.getLabel() + ":" + identifierType.getTypeName() + ":" + namespace;
	}
	
	private String namespace;
	private IdentifierType identifierType;
	private Label label;
}
