package arc.mf.client;

/**
 * Security of one direction of a connection, as shown in the console's status bar.
 */
public enum ConnectionSecurityStatus {
	UNKNOWN, OPEN, UNTRUSTED, TRUSTED
}
