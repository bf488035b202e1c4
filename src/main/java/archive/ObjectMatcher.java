package archive;

/**
 * Tells whether two objects are to be taken as the same.
 */
public interface ObjectMatcher
{
	boolean matches(Object o1, Object o2);
}
