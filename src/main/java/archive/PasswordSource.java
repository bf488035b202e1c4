/*
 * Supplies the password that protects a keystore and the private keys inside it.
 */
package archive;

// ---------------------------------------------------------------------------------/
// INTERFACE: PasswordSource
// ---------------------------------------------------------------------------------/
public interface PasswordSource
{

	public char[] getPassword();

}
