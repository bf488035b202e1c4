package archive;

/**
 * Tells whether two objects are to be taken as the same.
 */
public interface Matcher2
{
	boolean matches(Object o1, Object o2);
}
