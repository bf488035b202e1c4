package archive;

/** The specification of a shell variable.
 */
public final class ShellVariable {
	/** The name of the variable. */
	public String name;
	/** The index of the variable, null for variable forms
	 * without an index. */
	public String index;
	/** The value of the variable. */
	public String value;

	/** A string version of this variable, name[index]=value. */
	@Override
	final public String toString() {
		// E.g. name "a", index "1", value "x" gives "a[1]=x"; without an index, "a=x".
		String text = name;
		if (index != null) {
			text += "[" + index + "]";
		}
		text += "=" + value;
		return text;
	}
}
