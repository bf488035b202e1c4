package archive;

/**
 * The context a task or command runs in. It has no members: every caller passes null.
 */
public interface ExecContext {
}
