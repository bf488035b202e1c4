package archive;

/**
 * Told of the actions of a session.
 */
public interface SessionListener {
}
