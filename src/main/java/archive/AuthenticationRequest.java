/*
 * Writes a lapp element whose hid, seed and key attributes carry MacAddress.getMacAddress, the
 * current time in milliseconds, and ArchiveWriter.encrypt of those two plus the secret; the secret
 * is also the element text.
 */
package archive;

public class AuthenticationRequest {
    public String secret;

    public void addAuthArguments(final StringXmlWriter w) {
        final String hid = MacAddress.getMacAddress();
        final long seed = System.currentTimeMillis();
        w.writeFullElement("lapp", new String[] { "hid", hid, "seed", String.valueOf(seed), "key",
                ArchiveWriter.encrypt(hid + String.valueOf(seed) + this.secret) }, this.secret);
    }

    public AuthenticationRequest(final String secret) {
        this.secret = secret;
    }
}
