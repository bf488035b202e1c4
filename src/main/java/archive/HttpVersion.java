package archive;

/**
 * The version of an HTTP message, for example 1.1.
 */
public final class HttpVersion {
	public final int major;
	public final int minor;

	public HttpVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}
}
