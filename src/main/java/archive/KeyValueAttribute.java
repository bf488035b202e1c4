package archive;

public final class KeyValueAttribute extends XmlNode {
	/** The element this attribute belongs to. */
	XmlElement parent = null;

	/** Qualified name. */
	String qualifiedName;
	
	/** Local name (undecorated XML). */
	public String localName;
	
	/** This value field is assumed to hold non XML decorated text. */
	Object value;

	/**
	 * Create a new key/value attribute from a String key and Object value.
	 */
	public KeyValueAttribute(String qualifiedNameOrLocalName, Object value) {
		// Split off an XML prefix, if any.
		int colonIndex;
		// Only the first colon splits: "xml:lang" gives local name "lang" and keeps "xml:lang" as
		// qualified name.
		if ((colonIndex = qualifiedNameOrLocalName.indexOf(':')) == -1) {
			// Not a qualified name with a XML prefix, just local.
			this.localName = qualifiedNameOrLocalName;
			this.qualifiedName = qualifiedNameOrLocalName;
		} else {
			// Prefixed name, the local name follows the colon.
			this.localName = qualifiedNameOrLocalName.substring(colonIndex + 1);
			this.qualifiedName = qualifiedNameOrLocalName;
		}
		this.value = value;
	}

	public final boolean equals(Object o) {
		// Null or any other type is not equal.
		if (!(o instanceof KeyValueAttribute))
			return false;
		KeyValueAttribute other = (KeyValueAttribute) o;
		// Compare the qualified names.
		if (this.qualifiedName.equals(other.qualifiedName) == false)
			return false;
		// Compare the values.
		if (SingleFileSource.equalsNullSafe(getValue(), other.getValue()) == false)
			return false;
		// Fine, equal.
		return true;
	}
	
	@Override
	public final XmlElement getParent() {
		return this.parent;
	}
	
	@Override
	public final String getName() {
		// The local name, without any prefix.
		return this.localName;
	}

	@Override
	public final String getValue() {
		if (this.value == null) {
			return null;
		}
		return this.value.toString();
	}
	
	@Override
	public final void setValue(String value) {
		// Replaces any stored object with the string, so getValue() then returns it unchanged.
		this.value = value;
	}
	
	@Override
	public final String toString() {
		// A null value prints as "null" inside the quotes.
		return this.localName + "=\"" + getValue() + "\"";
	}
}
